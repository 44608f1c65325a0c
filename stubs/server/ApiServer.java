// Stand-in for LabHour's REST API server, which can't be had here: a small working replacement that
// serves every call of utils/Api.kt under /Api/ from its own store in memory, seeded from seed.txt.
// What the real server would mail is written to an outbox folder instead, one file a mail.
// Run: java stubs/server/ApiServer.java [port] [data folder] [seed file]
//      (defaults: 8080, target/api-stub, stubs/server/seed.txt)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {
    static class Company { int id, isCanarias; String name, cif, address, ccc; }

    static class User {
        int id, idCompany;
        String email, password, name, surname, dni, naf, permission;
        boolean validated, deleted;
        boolean isCompany() { return permission.equals("company"); }
    }

    static class Clock {
        int id, idUser;
        String dateStart, timeStart, dateEnd = "", timeEnd = "", latitudeStart, longitudeStart, latitudeEnd = "", longitudeEnd = "";
    }

    static class Reply {
        final int code; final String message; final Object data;
        Reply(int code, String message, Object data) { this.code = code; this.message = message; this.data = data; }
    }

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    final Map<Integer, Company> companies = new LinkedHashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final List<Clock> clocks = new ArrayList<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    final Path outbox, signatures;
    int nextId = 100, mailCount = 0;

    ApiServer(Path seed, Path data) throws IOException {
        outbox = Files.createDirectories(data.resolve("outbox"));
        signatures = Files.createDirectories(data.resolve("signatures"));
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (line.isBlank() || line.startsWith("#")) continue;
            if (f[0].equals("company")) {
                Company c = new Company();
                c.id = Integer.parseInt(f[1]); c.name = f[2]; c.cif = f[3]; c.address = f[4]; c.ccc = f[5];
                c.isCanarias = Integer.parseInt(f[6]);
                companies.put(c.id, c);
            } else if (f[0].equals("user")) {
                User u = new User();
                u.id = Integer.parseInt(f[1]); u.idCompany = Integer.parseInt(f[2]); u.email = f[3]; u.password = f[4];
                u.name = f[5]; u.surname = f[6]; u.dni = f[7]; u.naf = f[8]; u.permission = f[9];
                u.validated = f[10].equals("validated");
                users.put(u.id, u);
            } else if (f[0].equals("clock")) {
                Clock c = new Clock();
                c.id = nextId++; c.idUser = Integer.parseInt(f[1]); c.dateStart = f[2]; c.timeStart = f[3];
                c.dateEnd = f[4]; c.timeEnd = f[5]; c.latitudeStart = c.latitudeEnd = c.longitudeStart = c.longitudeEnd = "0.0";
                clocks.add(c);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "target/api-stub");
        Path seed = Paths.get(args.length > 2 ? args[2] : "stubs/server/seed.txt");
        ApiServer api = new ApiServer(seed, data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/Api/", api::serve);
        server.start();
        System.out.println("API server replacement at http://127.0.0.1:" + port + "/Api/ (outbox: " + api.outbox.toAbsolutePath() + ")");
    }

    void serve(HttpExchange ex) throws IOException {
        Reply reply;
        List<String> cookies = new ArrayList<>();
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> fields = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), fields, files);
            } else {
                for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String token = ex.getRequestHeaders().getFirst("token");
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (token == null && cookie != null && cookie.contains("session=")) {
                token = cookie.substring(cookie.indexOf("session=") + 8).split(";")[0];
            }
            String call = ex.getRequestURI().getPath().substring("/Api/".length());
            reply = handle(ex.getRequestMethod() + " " + call, fields, files, token, cookies);
        } catch (RuntimeException e) {
            reply = new Reply(2, "Petición no válida: " + e.getMessage(), null);
        }
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("message", reply.message);
        envelope.put("code", reply.code);
        envelope.put("status", reply.code == 0 ? "ok" : "error");
        envelope.put("data", reply.data);
        byte[] out = json(envelope).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        for (String c : cookies) ex.getResponseHeaders().add("Set-Cookie", c);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    Reply handle(String call, Map<String, String> f, Map<String, byte[]> files, String token, List<String> cookies) {
        User me = token == null || !tokens.containsKey(token) ? null : users.get(tokens.get(token));
        switch (call) {
            case "POST login": {
                User u = byEmail(f.get("email"));
                if (u == null || u.deleted || !u.password.equalsIgnoreCase(f.get("password"))) return fail(5, "La cuenta no existe");
                if (u.isCompany() && !u.validated) return fail(7, "La cuenta no está validada");
                String newToken = randomHex(16);
                tokens.put(newToken, u.id);
                cookies.add("session=" + newToken + "; Path=/Api/; Max-Age=2592000");
                return ok(login(u, newToken));
            }
            case "POST signUp": {
                if (byEmail(f.get("email")) != null) return fail(6, "El email ya existe");
                Company c = new Company();
                c.id = nextId++; c.name = f.get("companyName"); c.cif = f.get("cif"); c.address = f.get("address");
                c.ccc = f.get("ccc"); c.isCanarias = Integer.parseInt(f.get("isCanarias"));
                companies.put(c.id, c);
                User u = newUser(c.id, f.get("email"), "company");
                u.password = f.get("password"); u.name = f.get("name"); u.surname = f.get("surname");
                u.dni = f.get("dni"); u.naf = f.get("naf");
                mail(u.email, "Valida tu cuenta", "Hola " + u.name + ", valida la cuenta de " + c.name + " con el código " + randomHex(4) + ".");
                return ok("Cuenta creada");
            }
            case "POST emailExists": {
                User u = byEmail(f.get("email"));
                if (u == null) return new Reply(8, "El email no existe", false);
                if (u.deleted || u.isCompany()) return new Reply(9, "No es una cuenta de trabajador", false);
                if (u.validated) return new Reply(10, "La cuenta ya está validada", true);
                sendNewPassword(u, "Tu contraseña de nuevo");
                return ok(true);
            }
            case "POST recoverPassword": {
                User u = byEmail(f.get("email"));
                if (u == null || u.deleted) return fail(8, "El email no existe");
                sendNewPassword(u, "Recuperar contraseña");
                return ok("Petición enviada");
            }
            case "GET logout":
                tokens.remove(token);
                return ok("Sesión cerrada");
            case "POST firstLogin": {
                User u = byEmail(f.get("email"));
                if (u == null || u.deleted) return fail(8, "El email no existe");
                if (u.validated) return fail(10, "La cuenta ya está validada");
                if (!files.containsKey("signature")) return fail(2, "Falta la firma");
                write(signatures.resolve(u.id + ".jpg"), files.get("signature"));
                u.password = f.get("password"); u.name = f.get("name"); u.surname = f.get("surname");
                u.dni = f.get("dni"); u.naf = f.get("naf"); u.validated = true;
                return ok("Cuenta verificada");
            }
        }
        if (me == null) return fail(1, "Sesión no válida");
        Company company = companies.get(me.idCompany);
        switch (call) {
            case "GET session":
                if (me.deleted) return fail(14, "Esta cuenta ya no existe");
                return ok(login(me, token));
            case "GET clockIn":
                return ok(clockIn(me));
            case "POST clockIn": {
                Clock open = openClock(me);
                if (me.deleted) return open == null ? fail(17, "No se pudo grabar la entrada") : fail(18, "No se pudo grabar la salida");
                LocalDateTime now = LocalDateTime.now();
                if (open == null) {
                    open = new Clock();
                    open.id = nextId++; open.idUser = me.id; open.dateStart = now.toLocalDate().toString();
                    open.timeStart = now.format(TIME); open.latitudeStart = f.get("latitude"); open.longitudeStart = f.get("longitude");
                    clocks.add(open);
                    return ok("Entrada grabada");
                }
                open.dateEnd = now.toLocalDate().toString(); open.timeEnd = now.format(TIME);
                open.latitudeEnd = f.get("latitude"); open.longitudeEnd = f.get("longitude");
                return ok("Salida grabada");
            }
            case "POST editProfile": {
                User other = byEmail(f.get("email"));
                if (other != null && other != me) return fail(6, "El email ya existe");
                me.email = f.get("email"); me.name = f.get("name"); me.surname = f.get("surname");
                me.dni = f.get("dni"); me.naf = f.get("naf");
                if (!f.get("password").isEmpty()) me.password = f.get("password");
                return ok("Perfil guardado");
            }
            case "POST getReportEmail":
                return ok(report(me, Integer.parseInt(f.get("idUser")), f.get("email"),
                        LocalDate.parse(f.get("dateStart")), LocalDate.parse(f.get("dateEnd"))));
        }
        if (!me.isCompany()) return fail(1, "Solo una empresa puede hacer esto");
        switch (call) {
            case "GET employees": {
                List<Object> list = new ArrayList<>();
                for (User u : workers(me)) list.add(login(u, ""));
                return ok(list);
            }
            case "POST editCompany":
                company.name = f.get("companyName"); company.cif = f.get("cif"); company.ccc = f.get("ccc");
                company.address = f.get("address"); company.isCanarias = Integer.parseInt(f.get("isCanarias"));
                return ok("Empresa guardada");
            case "POST addEmployee": {
                if (byEmail(f.get("email")) != null) return fail(12, "El email ya existe");
                User u = newUser(me.idCompany, f.get("email"), "employee");
                sendNewPassword(u, "Invitación de " + company.name);
                return ok("Empleado añadido");
            }
        }
        User worker = users.get(Integer.parseInt(f.getOrDefault("idUser", "0")));
        if (worker == null || !workers(me).contains(worker)) return fail(11, "El trabajador no es de tu empresa");
        switch (call) {
            case "POST editEmployeeProfile": {
                User other = byEmail(f.get("email"));
                if (other != null && other != worker) return fail(13, "El email ya existe");
                worker.email = f.get("email"); worker.name = f.get("name"); worker.surname = f.get("surname");
                worker.dni = f.get("dni"); worker.naf = f.get("naf");
                return ok("Trabajador guardado");
            }
            case "POST deleteEmployee":
                worker.deleted = true;
                return ok("Trabajador eliminado");
            case "POST resendEmployeePassword":
                sendNewPassword(worker, "Tu contraseña de nuevo");
                return ok("Email enviado");
        }
        return fail(2, "Llamada desconocida: " + call);
    }

    static Reply ok(Object data) { return new Reply(0, "OK", data); }

    static Reply fail(int code, String message) { return new Reply(code, message, null); }

    User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email == null ? "" : email.trim())) return u;
        return null;
    }

    /** A company's workers are the accounts it invited and hasn't deleted. */
    List<User> workers(User company) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) if (u.idCompany == company.idCompany && !u.isCompany() && !u.deleted) list.add(u);
        return list;
    }

    User newUser(int idCompany, String email, String permission) {
        User u = new User();
        u.id = nextId++; u.idCompany = idCompany; u.email = email.trim(); u.permission = permission;
        u.password = u.name = u.surname = u.dni = u.naf = "";
        users.put(u.id, u);
        return u;
    }

    void sendNewPassword(User u, String subject) {
        String password = randomHex(4);
        u.password = sha1(password);
        mail(u.email, subject, "Tu contraseña para entrar en LabHour es: " + password);
    }

    Clock openClock(User u) {
        for (Clock c : clocks) if (c.idUser == u.id && c.timeEnd.isEmpty()) return c;
        return null;
    }

    Map<String, Object> login(User u, String token) {
        Company c = companies.get(u.idCompany);
        Map<String, Object> company = new LinkedHashMap<>();
        company.put("idCompany", c.id); company.put("name", c.name); company.put("cif", c.cif);
        company.put("address", c.address); company.put("ccc", c.ccc); company.put("isCanarias", c.isCanarias);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("email", u.email); m.put("idUser", u.id); m.put("idCompany", u.idCompany);
        m.put("idPermission", u.isCompany() ? 1 : 2); m.put("name", u.name); m.put("surname", u.surname);
        m.put("naf", u.naf); m.put("dni", u.dni); m.put("permission", u.permission); m.put("token", token);
        m.put("firstLogin", !u.isCompany() && !u.validated); m.put("validateAccountCode", u.validated ? 1 : 0);
        m.put("company", company); m.put("deleted", u.deleted); m.put("clockIn", clockIn(u));
        return m;
    }

    /**
     * Today's entries, and an entry still open (the app shows no open entry among the earlier ones);
     * the earlier ones newest day first.
     */
    Map<String, Object> clockIn(User u) {
        String today = LocalDate.now().toString();
        List<Clock> mine = new ArrayList<>();
        for (Clock c : clocks) if (c.idUser == u.id) mine.add(c);
        mine.sort(Comparator.comparing((Clock c) -> c.dateStart).reversed().thenComparing(c -> c.timeStart));
        List<Object> todays = new ArrayList<>(), history = new ArrayList<>();
        for (Clock c : mine) (c.dateStart.equals(today) || c.timeEnd.isEmpty() ? todays : history).add(clockJson(c));
        Clock open = openClock(u);
        String currentTime = "";
        if (open != null) {
            Duration worked = Duration.between(LocalDateTime.of(LocalDate.parse(open.dateStart), LocalTime.parse(open.timeStart)), LocalDateTime.now());
            currentTime = String.format("%02dh %02dm", worked.toHours(), worked.toMinutesPart());
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("currentTime", currentTime); m.put("today", todays); m.put("history", history);
        return m;
    }

    static Map<String, Object> clockJson(Clock c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("idClockIn", c.id); m.put("idUser", c.idUser); m.put("dateStart", c.dateStart); m.put("dateEnd", c.dateEnd);
        m.put("timeStart", c.timeStart); m.put("timeEnd", c.timeEnd); m.put("latitudeStart", c.latitudeStart);
        m.put("latitudeEnd", c.latitudeEnd); m.put("longitudeStart", c.longitudeStart); m.put("longitudeEnd", c.longitudeEnd);
        return m;
    }

    /** The clock-ins between both dates of the chosen worker (0: all the company's; an employee: their own). */
    String report(User me, int idUser, String email, LocalDate from, LocalDate to) {
        List<User> chosen = new ArrayList<>();
        if (!me.isCompany()) chosen.add(me);
        else if (idUser == 0) chosen.addAll(workers(me));
        else if (users.containsKey(idUser) && workers(me).contains(users.get(idUser))) chosen.add(users.get(idUser));
        StringBuilder text = new StringBuilder("Informe de horas del " + from + " al " + to + "\n");
        for (User u : chosen) {
            text.append("\n").append(u.name).append(" ").append(u.surname).append(" <").append(u.email).append(">\n");
            Duration total = Duration.ZERO;
            for (Clock c : clocks) {
                LocalDate day = LocalDate.parse(c.dateStart);
                if (c.idUser != u.id || day.isBefore(from) || day.isAfter(to)) continue;
                text.append("  ").append(c.dateStart).append("  ").append(c.timeStart).append(" - ")
                        .append(c.timeEnd.isEmpty() ? "abierta" : c.timeEnd).append("\n");
                if (!c.timeEnd.isEmpty()) total = total.plus(Duration.between(
                        LocalDateTime.of(day, LocalTime.parse(c.timeStart)), LocalDateTime.of(LocalDate.parse(c.dateEnd), LocalTime.parse(c.timeEnd))));
            }
            text.append(String.format("  Total: %02dh %02dm\n", total.toHours(), total.toMinutesPart()));
        }
        mail(email, "Informe de horas", text.toString());
        return "Informe enviado";
    }

    void mail(String to, String subject, String body) {
        write(outbox.resolve(String.format("%03d-%s.txt", ++mailCount, to.trim())),
                ("Para: " + to + "\nAsunto: " + subject + "\n\n" + body + "\n").getBytes(StandardCharsets.UTF_8));
    }

    static void write(Path path, byte[] bytes) {
        try { Files.write(path, bytes); } catch (IOException e) { throw new RuntimeException(e); }
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String sha1(String text) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Splits a multipart/form-data body into its text fields and its file parts. */
    static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = indexOf(body, delimiter, start);
            if (headersEnd < 0 || end < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, end);
            String name = headers.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) files.put(name, content);
            else fields.put(name, new String(content, StandardCharsets.UTF_8));
            pos = end + 2;
        }
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        if (o instanceof Map) {
            StringBuilder s = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (s.length() > 1) s.append(',');
                s.append(json(e.getKey().toString())).append(':').append(json(e.getValue()));
            }
            return s.append('}').toString();
        }
        if (o instanceof List) {
            StringBuilder s = new StringBuilder("[");
            for (Object item : (List<?>) o) s.append(s.length() > 1 ? "," : "").append(json(item));
            return s.append(']').toString();
        }
        StringBuilder s = new StringBuilder("\"");
        for (char ch : o.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') s.append('\\').append(ch);
            else if (ch < 0x20) s.append(String.format("\\u%04x", (int) ch));
            else s.append(ch);
        }
        return s.append('"').toString();
    }
}
