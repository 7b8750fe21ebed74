-- The operator's tables as the app reads and writes them. The three catalogs (WUHAN, JZQSTATION, CDZ_BJ)
-- all resolve to one database; every table lives in schema dbo.
CREATE SCHEMA IF NOT EXISTS dbo;
SET SCHEMA dbo;

-- WUHAN
CREATE TABLE AppVer (ID INT PRIMARY KEY, AppVer INT, Note NVARCHAR(200));
CREATE TABLE View_MeterSettlement (
    MeterName NVARCHAR(50), MeterPos NVARCHAR(100), MeterType INT, UserID INT, wyID INT, AreaID INT, State INT,
    CountYear INT, CountMonth INT, BeginPower REAL, EndPower REAL, Price REAL,
    BegJ REAL, BegF REAL, BegP REAL, BegG REAL, EndJ REAL, EndF REAL, EndP REAL, EndG REAL,
    PriceJ REAL, PriceF REAL, PriceP REAL, PriceG REAL);
CREATE TABLE View_AreaReport (
    wyID INT, AreaID INT, CountYear INT, CountMonth INT, ZPower REAL, FPower REAL, wyPower REAL, ZMoney REAL,
    Voucher VARBINARY(8000));

-- JZQSTATION
CREATE TABLE AppUser (
    ID INT IDENTITY PRIMARY KEY, PhoneNum NVARCHAR(20), UserPass NVARCHAR(50),
    wyID INT DEFAULT 0, wyName NVARCHAR(50) DEFAULT '', areaID INT DEFAULT 0,
    YuE REAL DEFAULT 0, Threshold REAL DEFAULT 0, MoneyYN INT DEFAULT 0);
CREATE VIEW View_MeterUser AS
    SELECT ID, PhoneNum, UserPass, wyID, wyName, areaID, YuE, Threshold, MoneyYN FROM AppUser;
CREATE TABLE Meter (
    ID INT IDENTITY PRIMARY KEY, MeterName NVARCHAR(50), beforePower REAL, dsPower REAL, goudianE REAL, price REAL);
CREATE TABLE MoneyIO (
    ID INT IDENTITY PRIMARY KEY, MeterID INT, AppUserID INT, CZ REAL, price REAL, zflx INT, zfliushui NVARCHAR(64));

-- CDZ_BJ
CREATE TABLE VIEW_AppUser (ID INT PRIMARY KEY, PhoneNum NVARCHAR(20), YvE REAL);
CREATE TABLE VIEW_MeterInfo (MeterName NVARCHAR(50), CDZKH INT, mDate NVARCHAR(30), MeterState INT, price REAL);
CREATE TABLE ChannelInfo (id INT PRIMARY KEY, para NVARCHAR(50), freq INT, ConnNum INT, iType INT, ifvalid INT);
