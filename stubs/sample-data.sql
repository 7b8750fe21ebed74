-- Sample data for the SQL Server stand-in (stubs/TdsServer.java), loaded by the start command.
-- Months are this month and last month, counted from the day the stand-in starts.
SET SCHEMA dbo;
INSERT INTO AppVer VALUES (1, 2, '当前版本');

-- two users: 13800000001 (three meters, property 1, area 1) and 13900000002 (one meter, property 0, low balance)
INSERT INTO AppUser (PhoneNum, UserPass, wyID, wyName, areaID, YuE, Threshold, MoneyYN) VALUES
    ('13800000001', '123456', 1, '示例物业', 1, 120.5, 20, 1),
    ('13900000002', '123456', 0, '城东物业', 2, 8.5, 20, 0);
INSERT INTO Meter (MeterName, beforePower, dsPower, goudianE, price) VALUES
    ('M001', 120, 0, 35.5, 0.56), ('M002', 80, 0, -12.4, 0.56), ('M003', 60, 0, 10, 0.56), ('M101', 95, 0, 3.2, 0.6);

-- settlements: this month (the reading so far) and last month, with time-of-use readings and prices
INSERT INTO View_MeterSettlement (MeterName, MeterPos, MeterType, UserID, wyID, AreaID, State, CountYear, CountMonth,
    BeginPower, EndPower, Price, BegJ, BegF, BegP, BegG, EndJ, EndF, EndP, EndG, PriceJ, PriceF, PriceP, PriceG)
SELECT m.name, m.pos, 1, m.uid, m.wy, m.area, m.state, YEAR(DATEADD(MONTH, -b.back, CURRENT_DATE)), MONTH(DATEADD(MONTH, -b.back, CURRENT_DATE)),
    m.start - 100 * b.back, m.start - 100 * b.back + m.used, 0.56,
    10 - b.back, 20 - b.back, 30 - b.back, 40 - b.back,
    10 - b.back + m.used * 0.1, 20 - b.back + m.used * 0.3, 30 - b.back + m.used * 0.4, 40 - b.back + m.used * 0.2,
    1.2, 0.9, 0.6, 0.3
FROM (VALUES ('M001', '3号楼 1单元 101', 1, 1, 1, 1, 1000, 120),
             ('M002', '3号楼 1单元 102', 1, 1, 1, 2, 2000, 80),
             ('M003', '5号楼 2单元 301', 1, 1, 1, 1, 3000, 60),
             ('M101', '东区 8号楼 201', 2, 0, 2, 1, 500, 95)) AS m(name, pos, uid, wy, area, state, start, used)
CROSS JOIN (VALUES (0), (1)) AS b(back);

-- area report of property 1, area 1, with a small payment voucher image
INSERT INTO View_AreaReport (wyID, AreaID, CountYear, CountMonth, ZPower, FPower, wyPower, ZMoney, Voucher)
SELECT 1, 1, YEAR(DATEADD(MONTH, -b.back, CURRENT_DATE)), MONTH(DATEADD(MONTH, -b.back, CURRENT_DATE)),
    5000 - 100 * b.back, 600, 300, 2800 - 50 * b.back, X'89504E470D0A1A0A0000000D494844520000001000000010080200000090916836000000164944415478DA63F87F909D24C430AA6154C3F0D50000DBE7C710400FA31B0000000049454E44AE426082'
FROM (VALUES (0), (1)) AS b(back);

-- charging: balances, piles (state 13 ready; 7 and 11 chargeable; 3 fault) and the back end on loopback
INSERT INTO VIEW_AppUser VALUES (1, '13800000001', 200), (2, '13900000002', 5);
INSERT INTO VIEW_MeterInfo VALUES ('CDZ0001', 1, '2026-01-01', 13, 1.2), ('CDZ0001', 2, '2026-01-01', 7, 1.2),
    ('CDZ0002', 1, '2026-01-01', 11, 1.5), ('CDZ0003', 1, '2026-01-01', 3, 1.2);
INSERT INTO ChannelInfo VALUES (1, '127.0.0.1', 9090, 1, 2, 1);
