// Stand-in for the operator's SQL Server (it can't be had here): a small server speaking the part of the
// TDS protocol that jTDS 1.3.1 uses with tds=8.0 (LOGIN7, SQL batches, and the RPCs sp_prepare, sp_execute,
// sp_executesql and sp_unprepare that its PreparedStatements send). Every statement is handed to an in-memory
// H2 database in MSSQLServer mode, in which the catalogs WUHAN, JZQSTATION and CDZ_BJ all resolve to one;
// its tables come from schema.sql. It listens on loopback and serves each connection on its own thread.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each connection gets its own H2 session set to schema dbo. serve reads one TDS message at a
 * time, hands it by type to login, batch or rpc, gathers the answer in a Tokens buffer and sends
 * it back split into packets. Prepared handles live in a map owned by that connection, so a handle
 * from sp_prepare works only on the connection that made it. The keeper connection holds the
 * in-memory database open between client sessions and is also used to load scripts. runScript
 * drops lines starting with -- and splits on a semicolon that ends a line.
 */
public class TdsServer extends LoopbackServer {
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    private static final int PACKET_SIZE = 4096;
    private static final int SP_EXECUTESQL = 10, SP_PREPARE = 11, SP_EXECUTE = 12, SP_UNPREPARE = 15;

    private final String url;
    private final Connection keeper;

    private TdsServer(int port) throws IOException, SQLException {
        super(port);
        url = "jdbc:h2:mem:hk" + getPort() + ";MODE=MSSQLServer;IGNORE_CATALOGS=TRUE;"
                + "DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
        org.h2.Driver.load(); // registered for this class loader (each Robolectric sandbox has its own)
        keeper = DriverManager.getConnection(url);
        runScript(new String(readAll(TdsServer.class.getResourceAsStream("/schema.sql")), StandardCharsets.UTF_8));
    }

    /** Starts the server on the given loopback port (0: any free one) with the schema loaded. */
    public static TdsServer start(int port) throws IOException, SQLException {
        TdsServer server = new TdsServer(port);
        server.startAccepting();
        return server;
    }

    /** The H2 database behind the server, for loading data. */
    public Connection h2() {
        return keeper;
    }

    public void runFile(String path) throws IOException, SQLException {
        runScript(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    private void runScript(String script) throws SQLException {
        try (Statement st = keeper.createStatement()) {
            for (String sql : script.replaceAll("(?m)^--.*$", "").split(";\\s*(\\n|$)")) {
                if (!sql.trim().isEmpty()) {
                    st.execute(sql);
                }
            }
        }
    }

    // ---------------------------------------------------------------- one connection

    @Override
    protected void serve(Socket socket) {
        Map<Integer, PreparedStatement> prepared = new HashMap<>();
        try (Socket s = socket; Connection db = DriverManager.getConnection(url)) {
            try (Statement st = db.createStatement()) {
                st.execute("SET SCHEMA dbo");
            }
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int[] type = new int[1];
                byte[] message = readMessage(in, type);
                if (message == null) {
                    return;
                }
                Tokens reply = new Tokens();
                switch (type[0]) {
                    case 0x10:
                        login(reply);
                        break;
                    case 0x01:
                        batch(db, new String(message, StandardCharsets.UTF_16LE), reply);
                        break;
                    case 0x03:
                        rpc(db, prepared, ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN), reply);
                        break;
                    default:
                        reply.done(0xFD, 0x00, 0, 0);
                }
                send(out, reply.toByteArray());
            }
        } catch (IOException | SQLException e) {
            // the client went away
        }
    }

    private static byte[] readMessage(DataInputStream in, int[] type) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int t = in.read();
            if (t < 0) {
                return null;
            }
            int status = in.readUnsignedByte();
            int length = in.readUnsignedShort();
            in.readFully(new byte[4]);
            byte[] data = new byte[length - 8];
            in.readFully(data);
            message.write(data);
            type[0] = t;
            if ((status & 0x01) != 0) {
                return message.toByteArray();
            }
        }
    }

    private static void send(OutputStream out, byte[] tokens) throws IOException {
        int offset = 0;
        do {
            int n = Math.min(PACKET_SIZE - 8, tokens.length - offset);
            boolean last = offset + n == tokens.length;
            int length = n + 8;
            out.write(new byte[]{0x04, (byte) (last ? 0x01 : 0x00), (byte) (length >> 8), (byte) length, 0, 0, 1, 0});
            out.write(tokens, offset, n);
            offset += n;
        } while (offset < tokens.length);
        out.flush();
    }

    private static void login(Tokens reply) {
        Tokens env = new Tokens();
        env.u8(1).bVarchar("WUHAN").bVarchar("master");
        reply.u8(0xE3).u16(env.size()).bytes(env.toByteArray());
        // The login answer is the same whatever LOGIN7 carries: no user or password is checked,
        // and the database, collation and packet size reported are always the ones fixed here.
        reply.u8(0xE3).u16(8).u8(7).u8(5).bytes(COLLATION).u8(0);
        Tokens ack = new Tokens();
        ack.u8(1).bytes(new byte[]{0x71, 0x00, 0x00, 0x01}).bVarchar("Microsoft SQL Server").bytes(new byte[]{8, 0, 0, 0});
        reply.u8(0xAD).u16(ack.size()).bytes(ack.toByteArray());
        Tokens size = new Tokens();
        size.u8(4).bVarchar(String.valueOf(PACKET_SIZE)).bVarchar(String.valueOf(PACKET_SIZE));
        reply.u8(0xE3).u16(size.size()).bytes(size.toByteArray());
        reply.done(0xFD, 0x00, 0, 0);
    }

    private static void batch(Connection db, String sql, Tokens reply) {
        String trimmed = sql.trim();
        // Unlike SQL Server, the batch form of sp_unprepare frees nothing here; only the RPC form
        // removes a handle from the map.
        if (trimmed.toUpperCase().startsWith("EXEC SP_UNPREPARE")) {
            reply.done(0xFD, 0x00, 0, 0);
            return;
        }
        if (trimmed.toUpperCase().startsWith("SELECT @@MAX_PRECISION")) {
            // the driver's connect-time batch: the rest of it are SET lines for SQL Server alone
            sql = "SELECT 38";
        }
        try (Statement st = db.createStatement()) {
            boolean isQuery = st.execute(sql);
            result(st, isQuery, 0xFD, reply);
            reply.done(0xFD, 0x00, 0, 0);
        } catch (SQLException e) {
            reply.error(e);
            reply.done(0xFD, 0x02, 0, 0);
        }
    }

    // ---------------------------------------------------------------- RPC

    private static void rpc(Connection db, Map<Integer, PreparedStatement> prepared, ByteBuffer in, Tokens reply) {
        int nameLength = in.getShort() & 0xFFFF;
        int procId;
        if (nameLength == 0xFFFF) {
            procId = in.getShort() & 0xFFFF;
        } else {
            String name = readString(in, nameLength).toLowerCase();
            procId = name.endsWith("sp_executesql") ? SP_EXECUTESQL : name.endsWith("sp_prepare") ? SP_PREPARE
                    : name.endsWith("sp_execute") ? SP_EXECUTE : name.endsWith("sp_unprepare") ? SP_UNPREPARE : -1;
        }
        // Option flags are skipped, and in the loop below so are each parameter's name and status
        // byte; values bind by position alone.
        in.getShort(); // option flags
        try {
            List<Object> params = new ArrayList<>();
            while (in.hasRemaining()) {
                int name = in.get() & 0xFF;
                in.position(in.position() + 2 * name); // parameter name
                in.get(); // status
                params.add(readValue(in));
            }
            switch (procId) {
                case SP_PREPARE: {
                    PreparedStatement ps = db.prepareStatement(toJdbc((String) params.get(2)));
                    int handle = prepared.size() + 1;
                    prepared.put(handle, ps);
                    reply.u8(0xAC).u16(0).u8(0).u8(1).u16(0).u16(0).u8(0x26).u8(4).u8(4).i32(handle);
                    break;
                }
                case SP_EXECUTE: {
                    PreparedStatement ps = prepared.get((Integer) params.get(0));
                    if (ps == null) {
                        throw new SQLException("Could not find prepared statement with handle " + params.get(0) + ".", "S1000", 8179);
                    }
                    execute(ps, params.subList(1, params.size()), reply);
                    break;
                }
                case SP_EXECUTESQL:
                    try (PreparedStatement ps = db.prepareStatement(toJdbc((String) params.get(0)))) {
                        execute(ps, params.subList(2, params.size()), reply);
                    }
                    break;
                case SP_UNPREPARE: {
                    PreparedStatement ps = prepared.remove((Integer) params.get(0));
                    if (ps != null) {
                        ps.close();
                    }
                    break;
                }
                default:
                    // SQL Server would run any stored procedure by name, but here any procedure
                    // other than the four handled fails with error 2812.
                    throw new SQLException("Could not find stored procedure.", "42000", 2812);
            }
            reply.done(0xFE, 0x00, 0, 0);
        } catch (SQLException | RuntimeException e) {
            reply.error(e);
            reply.done(0xFE, 0x02, 0, 0);
        }
    }

    /** jTDS hands the SQL on with each ? written as " @Pn ", numbered in order. */
    private static String toJdbc(String sql) {
        return sql.replaceAll("@P\\d+", "?");
    }

    private static void execute(PreparedStatement ps, List<Object> values, Tokens reply) throws SQLException {
        ps.clearParameters();
        for (int i = 0; i < values.size(); i++) {
            ps.setObject(i + 1, values.get(i));
        }
        result(ps, ps.execute(), 0xFF, reply);
    }

    /** Column metadata and rows, or an update count, closed by a DONE (0xFD) or DONEINPROC (0xFF) with MORE set. */
    private static void result(Statement st, boolean isQuery, int doneToken, Tokens reply) throws SQLException {
        if (!isQuery) {
            reply.done(doneToken, 0x11, 0xC3, st.getUpdateCount());
            return;
        }
        try (ResultSet rs = st.getResultSet()) {
            ResultSetMetaData md = rs.getMetaData();
            int columns = md.getColumnCount();
            int[] kinds = new int[columns + 1];
            reply.u8(0x81).u16(columns);
            for (int c = 1; c <= columns; c++) {
                reply.u16(0).u16(0x0009);
                switch (md.getColumnType(c)) {
                    case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: case Types.BOOLEAN: case Types.BIT:
                        kinds[c] = 'i';
                        reply.u8(0x26).u8(4);
                        break;
                    case Types.BIGINT:
                        kinds[c] = 'l';
                        reply.u8(0x26).u8(8);
                        break;
                    case Types.REAL:
                        kinds[c] = 'r';
                        reply.u8(0x6D).u8(4);
                        break;
                    // DECIMAL and NUMERIC go out as 8-byte floats, and every type not listed,
                    // dates included, goes out as nvarchar text. SQL Server would send its own
                    // decimal and datetime types, so clients here read doubles and strings.
                    case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
                        kinds[c] = 'd';
                        reply.u8(0x6D).u8(8);
                        break;
                    case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                        kinds[c] = 'b';
                        reply.u8(0xA5).u16(8000);
                        break;
                    default:
                        kinds[c] = 's';
                        reply.u8(0xE7).u16(8000).bytes(COLLATION);
                }
                reply.bVarchar(md.getColumnLabel(c));
            }
            int rows = 0;
            while (rs.next()) {
                rows++;
                reply.u8(0xD1);
                for (int c = 1; c <= columns; c++) {
                    switch (kinds[c]) {
                        case 'i': {
                            int v = rs.getInt(c);
                            if (rs.wasNull()) reply.u8(0); else reply.u8(4).i32(v);
                            break;
                        }
                        case 'l': {
                            long v = rs.getLong(c);
                            if (rs.wasNull()) reply.u8(0); else reply.u8(8).i32((int) v).i32((int) (v >>> 32));
                            break;
                        }
                        case 'r': {
                            float v = rs.getFloat(c);
                            if (rs.wasNull()) reply.u8(0); else reply.u8(4).i32(Float.floatToIntBits(v));
                            break;
                        }
                        case 'd': {
                            long v = Double.doubleToLongBits(rs.getDouble(c));
                            if (rs.wasNull()) reply.u8(0); else reply.u8(8).i32((int) v).i32((int) (v >>> 32));
                            break;
                        }
                        case 'b': {
                            byte[] v = rs.getBytes(c);
                            if (v == null) reply.u16(0xFFFF); else reply.u16(v.length).bytes(v);
                            break;
                        }
                        default: {
                            String v = rs.getString(c);
                            if (v == null) {
                                reply.u16(0xFFFF);
                            } else {
                                byte[] b = v.getBytes(StandardCharsets.UTF_16LE);
                                reply.u16(b.length).bytes(b);
                            }
                        }
                    }
                }
            }
            reply.done(doneToken, 0x11, 0xC1, rows);
        }
    }

    private static Object readValue(ByteBuffer in) throws SQLException {
        int type = in.get() & 0xFF;
        switch (type) {
            case 0x26: case 0x68: case 0x6D: { // INTN, BITN, FLTN
                in.get();
                int length = in.get() & 0xFF;
                if (length == 0) {
                    return null;
                }
                if (type == 0x6D) {
                    return length == 4 ? (Object) in.getFloat() : (Object) in.getDouble();
                }
                switch (length) {
                    case 1: return in.get() & 0xFF;
                    case 2: return (int) in.getShort();
                    case 4: return in.getInt();
                    default: return in.getLong();
                }
            }
            case 0xE7: case 0xEF: case 0xA7: case 0xAF: { // NVARCHAR, NCHAR, VARCHAR, CHAR
                in.getShort();
                in.position(in.position() + 5);
                int length = in.getShort() & 0xFFFF;
                if (length == 0xFFFF) {
                    return null;
                }
                byte[] b = new byte[length];
                in.get(b);
                return new String(b, type == 0xE7 || type == 0xEF ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
            }
            case 0xA5: case 0xAD: { // VARBINARY, BINARY
                in.getShort();
                int length = in.getShort() & 0xFFFF;
                if (length == 0xFFFF) {
                    return null;
                }
                byte[] b = new byte[length];
                in.get(b);
                return b;
            }
            // Parameters of other types, such as datetime or decimal, are refused here, though SQL
            // Server accepts them.
            default:
                throw new SQLException("Unsupported parameter type 0x" + Integer.toHexString(type), "HY004", 0);
        }
    }

    private static String readString(ByteBuffer in, int chars) {
        byte[] b = new byte[2 * chars];
        in.get(b);
        return new String(b, StandardCharsets.UTF_16LE);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = is.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    // ---------------------------------------------------------------- token writer (little-endian)

    private static class Tokens extends ByteArrayOutputStream {
        Tokens u8(int v) {
            write(v);
            return this;
        }

        Tokens u16(int v) {
            write(v);
            write(v >> 8);
            return this;
        }

        Tokens i32(int v) {
            return u16(v).u16(v >> 16);
        }

        Tokens bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }

        Tokens bVarchar(String s) {
            return u8(s.length()).bytes(s.getBytes(StandardCharsets.UTF_16LE));
        }

        Tokens usVarchar(String s) {
            return u16(s.length()).bytes(s.getBytes(StandardCharsets.UTF_16LE));
        }

        /** DONE (0xFD), DONEINPROC (0xFF) or DONEPROC (0xFE): status, command, count (u32). */
        Tokens done(int token, int status, int command, int count) {
            return u8(token).u16(status).u16(command).i32(count);
        }

        Tokens error(Exception e) {
            String message = String.valueOf(e.getMessage());
            int number = e instanceof SQLException && ((SQLException) e).getErrorCode() > 0 ? ((SQLException) e).getErrorCode() : 50000;
            Tokens body = new Tokens();
            // Every error is sent with state 1 and severity 16, and with number 50000 when the
            // exception has no positive code, rather than the number and severity SQL Server gives
            // each kind of fault.
            body.i32(number).u8(1).u8(16).usVarchar(message).bVarchar("hk-tds").bVarchar("").u16(1);
            return u8(0xAA).u16(body.size()).bytes(body.toByteArray());
        }
    }
}
