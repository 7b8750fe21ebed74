// Starts the stand-ins for the app's hosts on loopback: the SQL Server stand-in (TdsServer) with the schema
// and stubs/sample-data.sql, and the charging back end stand-in on the port the sample ChannelInfo names,
// with pile CDZ0002 set to "gun not connected" (port 0: any free one, written into ChannelInfo). Arguments: [tdsPort (1433)] [backEndPort (9090)].
package stubs;

import java.sql.Statement;

public class Hosts {
    public static TdsServer tds;
    public static ChargingBackEnd backEnd;

    public static void startAll(int tdsPort, int backEndPort) throws Exception {
        tds = TdsServer.start(tdsPort);
        tds.runFile("stubs/sample-data.sql");
        backEnd = ChargingBackEnd.start(backEndPort, "CDZ0002");
        try (Statement st = tds.h2().createStatement()) {
            st.executeUpdate("UPDATE ChannelInfo SET freq = " + backEnd.getPort());
        }
    }

    public static void main(String[] args) throws Exception {
        startAll(args.length > 0 ? Integer.parseInt(args[0]) : 1433, args.length > 1 ? Integer.parseInt(args[1]) : 9090);
        System.out.println("SQL Server stand-in on 127.0.0.1:" + tds.getPort() + ", charging back end on 127.0.0.1:" + backEnd.getPort());
        Thread.currentThread().join();
    }
}
