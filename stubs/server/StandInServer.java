// Stand-in server for the hosts the app calls: the maker's services (.example names), S3, the Dropbox
// API v2 and the Google Drive v2 API. JDK only; run from the project folder as
//   java stubs/server/StandInServer.java [dataDir]
// It answers on 127.0.0.1 ports 80 and 443 (-Dstandin.http / -Dstandin.https), prints "ready",
// and exits when its standard input ends. Speech, RTF and OCR are done by espeak-ng, lame, unrtf
// and tesseract. Files made at run time go under target/standin/runtime (-Dstandin.runtime).
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.stream.*;
import javax.net.ssl.*;

public class StandInServer {
    static Path data, run;
    static final Properties acc = new Properties(), usage = new Properties();
    static final Map<String, Route> ROUTES = new LinkedHashMap<>();
    static final String ISO = "ISO-8859-1";
    // server key, voice name, espeak-ng voice (the keys and names of Global.convertSpeakertoKey)
    static final String[] VOICES = ("1 mike en-us+m3,11 crystal en-us+f3,33 ryan en-us+m4,42 sharon en-us+f4,"
            + "2 charles en-gb+m3,3 audrey en-gb+f3,25 graham en-gb+m4,32 rachel en-gb+f4,7 alain fr-fr+m3,"
            + "8 juliette fr-fr+f3,22 bruno fr-fr+m4,21 alice fr-fr+f4,5 reiner de+m3,6 klara de+f3,28 klaus de+m4,"
            + "35 sarah de+f4,23 chiara it+f3,36 vittorio it+m3,19 alberto es+m3,20 rosa es+f3,45 emma sv+f3,"
            + "46 erik sv+m3,44 celia pt+f3").split(",");

    interface Route { void handle(Req r) throws Exception; }

    static class Part { String name, fileName; byte[] bytes; }

    static class Req {
        HttpExchange ex; String host, path, base; byte[] body;
        Map<String, String> q = new HashMap<>(); Map<String, Part> files = new HashMap<>();

        String q(String k) { return q.get(k); }
        String header(String k) { return ex.getRequestHeaders().getFirst(k); }
        void send(int code, String type, byte[] b) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        }
        void json(int code, Object o) throws IOException { send(code, "application/json", js(o).getBytes(StandardCharsets.UTF_8)); }
        void ok(Object... kv) throws IOException { json(200, map(kv)); }
    }

    public static void main(String[] a) throws Exception {
        data = Paths.get(a.length > 0 ? a[0] : "stubs/server/data");
        run = Paths.get(System.getProperty("standin.runtime", "target/standin/runtime"));
        try (Reader r = Files.newBufferedReader(data.resolve("accounts.properties"))) { acc.load(r); }
        Files.createDirectories(run);
        if (Files.exists(run.resolve("usage.properties")))
            try (Reader r = Files.newBufferedReader(run.resolve("usage.properties"))) { usage.load(r); }
        routes();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pw = System.getProperty("standin.keypass", "standin").toCharArray();
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("standin.keystore", "target/standin/server.p12")))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("standin.https", 443)), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("standin.http", 80)), 0);
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", StandInServer::dispatch);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("ready");
        while (System.in.read() >= 0) ;
        System.exit(0);
    }

    static void routes() {
        ROUTES.put("api.ttsapp.example/v2/auth/requesttoken", StandInServer::requestToken);
        for (String h : new String[]{"api.reader-cloud.example", "api.reader-service.example"}) {
            ROUTES.put(h + "/v2/user/login", StandInServer::login);
            ROUTES.put(h + "/v2/user/getmixedartlist", StandInServer::articleList);
            ROUTES.put(h + "/v2/user/sendemail", StandInServer::sendEmail);
            ROUTES.put(h + "/v2/files/art/", StandInServer::articleFile);
        }
        ROUTES.put("pay.reader-cloud.example/nr2010sn/nr2010.php", StandInServer::serialCheck);
        ROUTES.put("api.speech-host.example/v0/tts/", StandInServer::ttsV0);
        ROUTES.put("api.tts-host.example/v4/tts/convert", StandInServer::ttsV4);
        ROUTES.put("api.tts-host.example/v4/files/ocrandwav", StandInServer::ocr);
        ROUTES.put("api.docconvert.example/v4/files/up", StandInServer::rtfToText);
        ROUTES.put("api.textvoice.example/v2/files/upload", StandInServer::upload);
        ROUTES.put("api.textvoice.example/v2/files/handle", StandInServer::handle);
        ROUTES.put("api.docsync.example/synchronous/syn/createbook", StandInServer::createBook);
        ROUTES.put("api.docsync.example/synchronous/syn/uploadimg", StandInServer::uploadImage);
        ROUTES.put("api.docsync.example/synchronous/syn/getbooklist", StandInServer::bookList);
        ROUTES.put("api.docsync.example/synchronous/syn/file/", r -> serveFile(r, under(run.resolve("sync"), r.path.substring(22))));
        // Only the path-style host is routed, so a virtual-hosted request to a bucket's own
        // s3.amazonaws.com subdomain gets the 404 no-route reply, while S3 accepts both forms.
        ROUTES.put("s3.amazonaws.com/", StandInServer::s3);
        ROUTES.put("api.dropboxapi.com/2/users/get_current_account", StandInServer::dbxAccount);
        ROUTES.put("api.dropboxapi.com/2/files/list_folder", StandInServer::dbxList);
        ROUTES.put("api.dropboxapi.com/2/auth/token/revoke", StandInServer::dbxRevoke);
        ROUTES.put("content.dropboxapi.com/2/files/download", StandInServer::dbxDownload);
        ROUTES.put("www.googleapis.com/drive/v2/files", StandInServer::drive);
    }

    static void dispatch(HttpExchange ex) {
        Req r = new Req();
        r.ex = ex;
        try {
            r.host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
            r.path = URLDecoder.decode(ex.getRequestURI().getRawPath().replace("+", "%2B"), "UTF-8");
            r.base = (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host");
            r.body = ex.getRequestBody().readAllBytes();
            parseForm(ex.getRequestURI().getRawQuery(), r.q);
            String type = String.valueOf(r.header("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded") && !"GET".equals(ex.getRequestMethod()))
                parseForm(new String(r.body, StandardCharsets.UTF_8), r.q);
            else if (type.startsWith("multipart/form-data"))
                parseMultipart(r, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            String key = r.host + r.path;
            for (Map.Entry<String, Route> e : ROUTES.entrySet())
                if (key.startsWith(e.getKey())) { e.getValue().handle(r); return; }
            r.send(404, "text/plain", ("no route " + key).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try { r.send(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    static void parseForm(String s, Map<String, String> out) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) out.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    static void parseMultipart(Req r, String boundary) throws IOException {
        String s = new String(r.body, ISO);
        for (String chunk : s.split(Pattern.quote("--" + boundary))) {
            int h = chunk.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = chunk.substring(0, h), value = chunk.substring(h + 4).replaceAll("\r\n$", "");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            if (file.find()) {
                Part p = new Part();
                p.name = name.group(1);
                p.fileName = Paths.get(new String(file.group(1).getBytes(ISO), StandardCharsets.UTF_8)).getFileName().toString();
                p.bytes = value.getBytes(ISO);
                r.files.put(p.name, p);
            } else r.q.put(name.group(1), new String(value.getBytes(ISO), StandardCharsets.UTF_8));
        }
    }

    // ---- tokens and accounts

    static String hash(String... parts) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(String.join("\n", parts).getBytes(StandardCharsets.UTF_8));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 16; i++) b.append(String.format("%02x", d[i]));
        return b.toString();
    }

    static List<String> keys(String prefix) {
        return acc.stringPropertyNames().stream().filter(k -> k.startsWith(prefix)).map(k -> k.substring(prefix.length())).sorted().collect(Collectors.toList());
    }

    static boolean validRequestToken(String t) throws Exception {
        long day = LocalDate.now().toEpochDay();
        for (String app : keys("app."))
            for (long d = day - 1; d <= day; d++)
                if (hash("requesttoken", app, acc.getProperty("app." + app), "" + d).equals(t)) return true;
        return false;
    }

    static String userOfToken(String t) throws Exception {
        for (String email : keys("user."))
            if (hash("usertoken", email, acc.getProperty("user." + email)).equals(t)) return email;
        return null;
    }

    static boolean apiKey(Req r) throws IOException {
        if (acc.getProperty("apikey." + r.q("apikey")) != null) return true;
        r.ok("rst", "ERROR_INVALIDAPIKEY");
        return false;
    }

    static void requestToken(Req r) throws Exception {
        String app = r.q("appid"), secret = acc.getProperty("app." + app);
        if (secret == null || !secret.equals(r.q("appsecret"))) r.ok("rst", "false");
        else r.ok("rst", "true", "requesttoken", hash("requesttoken", app, secret, "" + LocalDate.now().toEpochDay()));
    }

    static void login(Req r) throws Exception {
        String email = r.q("email"), pw = acc.getProperty("user." + email);
        if (!validRequestToken(r.q("requesttoken"))) r.ok("rst", "ERROR_INVALIDREQUESTTOKEN");
        else if (pw == null || !pw.equals(r.q("password"))) r.ok("rst", "ERROR_INVALIDLOGIN");
        else r.ok("rst", "OK", "usertoken", hash("usertoken", email, pw));
    }

    // ---- cloud articles: the documents in data/articles for every user, plus each user's handled uploads

    static List<Path> articles(String email) throws IOException {
        List<Path> out = walk(data.resolve("articles"));
        out.addAll(walk(email == null ? run.resolve("articles") : under(run.resolve("articles"), email)));
        return out;
    }

    static List<Path> walk(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.walk(dir)) { return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
    }

    static String artId(Path p) throws Exception { return hash("article", p.toAbsolutePath().normalize().toString()); }

    static void articleList(Req r) throws Exception {
        String email = userOfToken(r.q("usertoken"));
        if (!validRequestToken(r.q("requesttoken"))) { r.ok("rst", "ERROR_INVALIDREQUESTTOKEN"); return; }
        if (email == null) { r.ok("rst", "ERROR_INVALIDUSERTOKEN"); return; }
        List<Object> list = new ArrayList<>();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (Path p : articles(email)) {
            String name = p.getFileName().toString(), id = artId(p);
            list.add(map("artid", id, "addr", r.base + "/v2/files/art/" + id + "/" + enc(name),
                    "artname", Base64.getEncoder().encodeToString(name.replaceAll("\\.[^.]*$", "").getBytes(StandardCharsets.UTF_8)),
                    "spcount", "0", "spindex", "0", "audiosize", "0",
                    "createtime", f.format(new Date(Files.getLastModifiedTime(p).toMillis())), "doctype", ext(name)));
        }
        r.ok("rst", "OK", "user", email, "list", list, "sample", new ArrayList<>(), "queue", new ArrayList<>());
    }

    static void articleFile(Req r) throws Exception {
        String id = r.path.split("/")[4];
        for (Path p : articles(null)) if (artId(p).equals(id)) { serveFile(r, p); return; }
        serveFile(r, null);
    }

    static void sendEmail(Req r) throws Exception {
        String email = String.valueOf(r.q("email")).trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) { r.ok("rst", "ERROR_INVALIDEMAIL"); return; }
        Files.write(run.resolve("sent-emails.txt"), (new Date() + "\t" + email + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        r.ok("rst", "OK");
    }

    // The licence server: no serial number is ever registered here, so every check is refused.
    static void serialCheck(Req r) throws IOException {
        r.send(200, "text/html", ("CheckDeviceReg".equals(r.q("op")) ? "false" : "invalid op").getBytes(StandardCharsets.UTF_8));
    }

    // ---- speech, OCR and conversion

    static byte[] exec(byte[] in, String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Thread w = new Thread(() -> { try (OutputStream o = p.getOutputStream()) { if (in != null) o.write(in); } catch (IOException ignored) { } });
        w.start();
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IOException(cmd[0] + " exited with " + p.exitValue());
        return out;
    }

    static String voice(String r) {
        String name = r == null ? "" : r.toLowerCase().replaceAll("^[a-z]+-", "");
        for (String v : VOICES) {
            String[] f = v.split(" ");
            if (f[0].equals(r) || f[1].equals(name)) return f[2];
        }
        return "en-us+m3";
    }

    // Returns {mp3 bytes, seconds of speech}; espeak-ng writes 22050 Hz 16-bit mono WAV.
    static Object[] speak(String text, String r, String s) throws Exception {
        double speed = 0;
        try { speed = Double.parseDouble(s); } catch (Exception ignored) { }
        int wpm = (int) Math.max(80, Math.min(450, 175 + 15 * speed));
        byte[] wav = exec(text.getBytes(StandardCharsets.UTF_8), "espeak-ng", "-v", voice(r), "-s", "" + wpm, "--stdin", "--stdout");
        return new Object[]{exec(wav, "lame", "--quiet", "-b", "48", "-", "-"), (wav.length - 44) / 44100.0};
    }

    static String s3Put(Req r, String bucket, String key, byte[] b) throws IOException {
        Path p = under(run.resolve("s3"), bucket + "/" + key);
        Files.createDirectories(p.getParent());
        Files.write(p, b);
        return "https://s3.amazonaws.com/" + bucket + "/" + Arrays.stream(key.split("/")).map(StandInServer::enc).collect(Collectors.joining("/"));
    }

    static void ttsV0(Req r) throws Exception {
        String text = r.q("t"), mid = r.q("mid"), day = mid + "." + LocalDate.now();
        double limit = Double.parseDouble(System.getProperty("standin.dailySeconds", "1200"));
        if (text == null || text.trim().isEmpty()) { r.send(400, "text/plain", "no text".getBytes(StandardCharsets.UTF_8)); return; }
        synchronized (usage) {
            if (mid != null && Double.parseDouble(usage.getProperty(day, "0")) >= limit) {
                r.ok("rst", "ERROR_DAILYLIMIT", "limitseconds", limit);
                return;
            }
        }
        Object[] audio = speak(text, r.q("r"), r.q("s"));
        if (mid != null) synchronized (usage) {
            usage.setProperty(day, "" + (Double.parseDouble(usage.getProperty(day, "0")) + (double) audio[1]));
            try (Writer w = Files.newBufferedWriter(run.resolve("usage.properties"))) { usage.store(w, "seconds of speech per machine code and day"); }
        }
        r.send(200, "audio/mpeg", (byte[]) audio[0]);
    }

    static void ttsV4(Req r) throws Exception {
        if (!apiKey(r)) return;
        String text = r.q("t");
        if (text == null || text.trim().isEmpty()) { r.ok("rst", "ERROR_NOTEXT"); return; }
        String name = UUID.randomUUID() + ".mp3";
        s3Put(r, "tmpmp3", name, (byte[]) speak(text, r.q("r"), r.q("s"))[0]);
        r.ok("rst", "OK", "mp3", name);
    }

    static void ocr(Req r) throws Exception {
        Part pic = r.files.get("picFile");
        if (!apiKey(r)) return;
        if (pic == null) { r.ok("rst", "ERROR_NOFILE"); return; }
        Path img = Files.createTempFile(run, "ocr", ".png");
        Files.write(img, pic.bytes);
        String text = new String(exec(null, "tesseract", img.toString(), "stdout"), StandardCharsets.UTF_8).trim();
        Files.delete(img);
        if (text.isEmpty()) { r.ok("rst", "ERROR_NOTEXT"); return; }
        String id = UUID.randomUUID().toString();
        r.ok("rst", "OK", "mp3url", s3Put(r, "tmpmp3", id + ".mp3", (byte[]) speak(text, r.q("r"), r.q("s"))[0]),
                "txturl", s3Put(r, "tmptxt", id + ".txt", text.getBytes(StandardCharsets.UTF_8)));
    }

    // Plain text of a document: text files as they are, RTF through unrtf; null for other kinds.
    static byte[] toText(Part f) throws Exception {
        if (ext(f.fileName).equals("txt")) return f.bytes;
        if (!ext(f.fileName).equals("rtf")) return null;
        Path tmp = Files.createTempFile(run, "doc", ".rtf");
        Files.write(tmp, f.bytes);
        try {
            String t = new String(exec(null, "unrtf", "--text", "--quiet", tmp.toString()), StandardCharsets.UTF_8);
            return t.replaceFirst("^\\s*-+\r?\n", "").getBytes(StandardCharsets.UTF_8);
        } finally { Files.delete(tmp); }
    }

    static void rtfToText(Req r) throws Exception {
        Part doc = r.files.get("docFile");
        if (!apiKey(r)) return;
        byte[] text = doc == null || !"totxt".equals(r.q("action")) ? null : toText(doc);
        if (text == null) { r.ok("rst", "ERROR_CONVERT"); return; }
        r.ok("rst", "OK", "txturl", s3Put(r, "tmptxt", UUID.randomUUID() + "/" + doc.fileName.replaceAll("\\.[^.]*$", "") + ".txt", text));
    }

    // ---- document upload (key "<uuid>_<name>.<ext>") and its hand-over to the user's cloud articles

    static void upload(Req r) throws Exception {
        Part f = r.files.get("Filedata");
        if (f == null) { r.ok("rst", "ERROR_NOFILE"); return; }
        byte[] text = toText(f);
        String url = s3Put(r, "textvoice-uploads", f.fileName, f.bytes);
        if (text == null) r.ok("rst", "OK", "fileurl", url);
        else r.ok("rst", "OK", "fileurl", url, "txturl", s3Put(r, "textvoice-uploads", f.fileName + ".txt", text));
    }

    static void handle(Req r) throws Exception {
        String key = String.valueOf(r.q("s3key")), email = userOfToken(r.q("usertoken"));
        Path up = under(run.resolve("s3/textvoice-uploads"), key);
        if (!validRequestToken(r.q("requesttoken"))) { r.ok("rst", "ERROR_INVALIDREQUESTTOKEN"); return; }
        if (email == null) { r.ok("rst", "ERROR_INVALIDUSERTOKEN"); return; }
        if (key.contains("/") || !Files.isRegularFile(up)) { r.ok("rst", "ERROR_NOFILE"); return; }
        int u = key.indexOf('_');
        Path art = under(run.resolve("articles"), email + "/" + (u > 0 ? key.substring(0, u) + "/" + key.substring(u + 1) : key));
        Files.createDirectories(art.getParent());
        Files.copy(up, art, StandardCopyOption.REPLACE_EXISTING);
        r.ok("rst", "OK", "articleid", artId(art));
    }

    // ---- document sync: runtime/sync/<userid>/<bookid>/{book.properties, document, img/<index>.png}

    static void createBook(Req r) throws Exception {
        String user = r.q("userid");
        if (user == null || user.isEmpty() || user.contains("/")) { r.ok("rst", "ERROR_NOUSER"); return; }
        Path dir = under(run.resolve("sync"), user);
        Files.createDirectories(dir);
        synchronized (StandInServer.class) {
            int id = 1;
            try (Stream<Path> s = Files.list(dir)) {
                id += s.mapToInt(p -> p.getFileName().toString().matches("\\d+") ? Integer.parseInt(p.getFileName().toString()) : 0).max().orElse(0);
            }
            Path book = Files.createDirectories(dir.resolve("" + id));
            Properties meta = new Properties();
            meta.setProperty("name", String.valueOf(r.q("name")));
            meta.setProperty("type", String.valueOf(r.q("type")));
            Part doc = r.files.get("docFile");
            if (doc != null) {
                meta.setProperty("file", doc.fileName);
                Files.write(book.resolve(doc.fileName), doc.bytes);
            }
            try (Writer w = Files.newBufferedWriter(book.resolve("book.properties"))) { meta.store(w, null); }
            r.ok("rst", "OK", "bookid", "" + id);
        }
    }

    static void uploadImage(Req r) throws Exception {
        Path book = under(run.resolve("sync"), r.q("userid") + "/" + r.q("bid"));
        Part pic = r.files.get("picFile");
        String index = String.valueOf(r.q("index"));
        if (!Files.isRegularFile(book.resolve("book.properties")) || !index.matches("\\d+")) { r.ok("rst", "ERROR_NOBOOK"); return; }
        if (pic == null) { r.ok("rst", "ERROR_NOFILE"); return; }
        Files.createDirectories(book.resolve("img"));
        Files.write(book.resolve("img/" + index + ".png"), pic.bytes);
        r.ok("rst", "OK");
    }

    static void bookList(Req r) throws Exception {
        String user = String.valueOf(r.q("userid"));
        List<Object> books = new ArrayList<>();
        String prefix = r.base + "/synchronous/syn/file/" + enc(user) + "/";
        for (Path meta : walk(under(run.resolve("sync"), user))) {
            if (!meta.getFileName().toString().equals("book.properties")) continue;
            Properties p = new Properties();
            try (Reader in = Files.newBufferedReader(meta)) { p.load(in); }
            String id = meta.getParent().getFileName().toString();
            List<Object> images = new ArrayList<>();
            for (Path img : walk(meta.resolveSibling("img")))
                images.add(map("index", img.getFileName().toString().replace(".png", ""), "url", prefix + id + "/img/" + img.getFileName()));
            books.add(map("bookid", id, "name", p.getProperty("name"), "type", p.getProperty("type"),
                    "url", p.getProperty("file") == null ? null : prefix + id + "/" + enc(p.getProperty("file")), "images", images));
        }
        r.ok("rst", "OK", "userid", user, "books", books);
    }

    // ---- S3: objects made at run time; the licensed voice package is not held, so it is NoSuchKey

    static void s3(Req r) throws Exception {
        // The request method is never looked at, so a PUT or DELETE on an object is answered as a
        // GET would be, reading the object back instead of storing or removing it as S3 does.
        String key = r.path.substring(1);
        Path p = under(run.resolve("s3"), key);
        if (Files.isRegularFile(p)) { serveFile(r, p); return; }
        // S3's NoSuchKey error also carries RequestId and HostId elements, which this body leaves
        // out.
        r.send(404, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>NoSuchKey</Code>"
                + "<Message>The specified key does not exist.</Message><Key>" + key.replaceFirst("^[^/]*/", "").replaceAll("[<&>]", "_") + "</Key></Error>").getBytes(StandardCharsets.UTF_8));
    }

    // ---- Dropbox API v2 over data/dropbox

    static String bearer(Req r) {
        String a = String.valueOf(r.header("Authorization")), t = a.startsWith("Bearer ") ? a.substring(7) : "";
        synchronized (StandInServer.class) {
            try { if (Files.readAllLines(run.resolve("revoked-tokens.txt")).contains(t)) return null; } catch (IOException ignored) { }
        }
        // The Dropbox and Drive routes share this one oauth token table and one revoked list, so a
        // token revoked through the Dropbox endpoint is refused by the Drive route too, which the
        // two separate services would not do.
        return acc.getProperty("oauth." + t);
    }

    static boolean dbxAuth(Req r) throws IOException {
        if (bearer(r) != null) return true;
        r.json(401, map("error_summary", "invalid_access_token/", "error", map(".tag", "invalid_access_token")));
        return false;
    }

    static void dbxError(Req r, String what) throws IOException {
        r.json(409, map("error_summary", "path/" + what + "/", "error", map(".tag", "path", "path", map(".tag", what))));
    }

    static String arg(String json, String field) {
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(String.valueOf(json));
        if (!m.find()) return null;
        StringBuffer b = new StringBuffer();
        Matcher e = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        while (e.find()) {
            String x = e.group(1);
            e.appendReplacement(b, Matcher.quoteReplacement(x.length() > 1 ? "" + (char) Integer.parseInt(x.substring(1), 16)
                    : x.equals("n") ? "\n" : x.equals("t") ? "\t" : x.equals("r") ? "\r" : x));
        }
        return e.appendTail(b).toString();
    }

    // Finds the entry whose lower-cased path is the given one ("" is the folder itself).
    static Path find(Path root, String path) throws IOException {
        // A missing path or "/" both mean the root folder here, while Dropbox wants "" for the
        // root and rejects "/"; paths in the "id:" or "rev:" form match no entry, so they come
        // back as not_found.
        if (path == null || path.isEmpty() || path.equals("/")) return root;
        try (Stream<Path> s = Files.walk(root)) {
            return s.filter(p -> ("/" + root.relativize(p).toString().replace('\\', '/')).toLowerCase().equals(path.toLowerCase())).findFirst().orElse(null);
        }
    }

    static Map<String, Object> dbxMeta(Path root, Path p) throws Exception {
        String rel = "/" + root.relativize(p).toString().replace('\\', '/'), name = p.getFileName().toString();
        String id = "id:" + hash("dropbox", rel.toLowerCase()).substring(0, 22);
        if (Files.isDirectory(p))
            return map(".tag", "folder", "name", name, "path_lower", rel.toLowerCase(), "path_display", rel, "id", id);
        String time = Files.getLastModifiedTime(p).toInstant().truncatedTo(ChronoUnit.SECONDS).toString();
        // File metadata here lacks the content_hash field that Dropbox includes for files.
        return map(".tag", "file", "name", name, "path_lower", rel.toLowerCase(), "path_display", rel, "id", id,
                "client_modified", time, "server_modified", time, "rev", rev(p), "size", Files.size(p));
    }

    static String rev(Path p) throws Exception { return hash("rev", p.toString(), "" + Files.getLastModifiedTime(p).toMillis(), "" + Files.size(p)); }

    static void dbxAccount(Req r) throws Exception {
        if (!dbxAuth(r)) return;
        String email = bearer(r), given = email.replaceAll("@.*", "");
        String ns = "" + Long.parseLong(hash("ns", email).substring(0, 8), 16);
        r.ok("account_id", "dbid:AAA" + hash("account", email),
                "name", map("given_name", given, "surname", "", "familiar_name", given, "display_name", given, "abbreviated_name", given.substring(0, 1).toUpperCase()),
                "email", email, "email_verified", true, "disabled", false, "locale", "en", "referral_link", "https://www.dropbox.com/referrals/" + ns,
                "is_paired", false, "account_type", map(".tag", "basic"), "root_info", map(".tag", "user", "root_namespace_id", ns, "home_namespace_id", ns));
    }

    static void dbxList(Req r) throws Exception {
        if (!dbxAuth(r)) return;
        Path root = data.resolve("dropbox"), dir = find(root, arg(new String(r.body, StandardCharsets.UTF_8), "path"));
        if (dir == null) { dbxError(r, "not_found"); return; }
        if (!Files.isDirectory(dir)) { dbxError(r, "not_folder"); return; }
        List<Object> entries = new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) { for (Path p : s.sorted().collect(Collectors.toList())) entries.add(dbxMeta(root, p)); }
        // Every entry comes back in one reply with has_more false; recursive, limit and
        // include_deleted are not read, and the cursor only encodes the folder, whereas Dropbox
        // pages large listings behind an opaque cursor.
        r.ok("entries", entries, "cursor", "cursor:" + Base64.getUrlEncoder().encodeToString(root.relativize(dir).toString().getBytes(StandardCharsets.UTF_8)), "has_more", false);
    }

    static void dbxDownload(Req r) throws Exception {
        if (!dbxAuth(r)) return;
        // The argument is read only from the Dropbox-API-Arg header; Dropbox also accepts it as an
        // arg query parameter, which here leaves path null, resolves to the root folder and so
        // yields not_file.
        String a = r.header("Dropbox-API-Arg"), rev = arg(a, "rev");
        Path root = data.resolve("dropbox"), p = find(root, arg(a, "path"));
        if (p == null || (rev != null && !rev.equals(rev(p)))) { dbxError(r, "not_found"); return; }
        if (Files.isDirectory(p)) { dbxError(r, "not_file"); return; }
        r.ex.getResponseHeaders().set("Dropbox-API-Result", js(dbxMeta(root, p)));
        r.send(200, "application/octet-stream", Files.readAllBytes(p));
    }

    static void dbxRevoke(Req r) throws Exception {
        if (!dbxAuth(r)) return;
        synchronized (StandInServer.class) {
            Files.write(run.resolve("revoked-tokens.txt"), (r.header("Authorization").substring(7) + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        r.send(200, "application/json", "null".getBytes(StandardCharsets.UTF_8));
    }

    // ---- Google Drive v2 over data/drive: files list (q, pageToken, maxResults) and files get (alt=media)

    static Map<String, Object> driveFile(Req r, Path root, Path p) throws Exception {
        String name = p.getFileName().toString();
        // Instant.toString leaves out the fraction when the milliseconds are zero, so a
        // whole-second time ends directly in Z, whereas Drive's own timestamps always carry three
        // fraction digits.
        String time = Files.getLastModifiedTime(p).toInstant().truncatedTo(ChronoUnit.MILLIS).toString();
        Path parent = p.getParent();
        Map<String, Object> f = map("kind", "drive#file", "id", driveId(root, p), "title", name, "mimeType", mime(p), "createdDate", time,
                "modifiedDate", time, "labels", map("trashed", false), "parents", Arrays.asList(map("kind", "drive#parentReference",
                        "id", parent.equals(root) ? "root" : driveId(root, parent), "isRoot", parent.equals(root))));
        if (!Files.isDirectory(p)) {
            // Drive also reports md5Checksum for binary files; that field is absent here.
            f.putAll(map("fileSize", "" + Files.size(p), "fileExtension", ext(name), "originalFilename", name,
                    "downloadUrl", r.base + "/drive/v2/files/" + driveId(root, p) + "?alt=media&source=downloadUrl"));
        }
        return f;
    }

    static String driveId(Path root, Path p) throws Exception { return "0B" + hash("drive", root.relativize(p).toString()).substring(0, 26); }

    static String mime(Path p) {
        String n = p.getFileName().toString().toLowerCase(), m = URLConnection.guessContentTypeFromName(n);
        if (Files.isDirectory(p)) return "application/vnd.google-apps.folder";
        if (n.endsWith(".epub")) return "application/epub+zip";
        if (n.endsWith(".docx")) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if (n.endsWith(".doc")) return "application/msword";
        if (n.endsWith(".rtf")) return "application/rtf";
        return m == null ? "application/octet-stream" : m;
    }

    // Keeps the entries that match every clause of q: field = / != / contains 'value', 'id' in parents, trashed = x.
    static boolean matches(Map<String, Object> f, String q) {
        if (q == null || q.trim().isEmpty()) return true;
        // Clauses can only be joined with and; a query using or, not, parentheses or any other
        // field, such as modifiedDate, is answered with 400 here, though Drive accepts them.
        for (String c : q.trim().split("(?i)\\s+and\\s+")) {
            Matcher m = Pattern.compile("(?i)(mimeType|title)\\s*(!=|=|contains)\\s*'((?:[^'\\\\]|\\\\.)*)'").matcher(c.trim());
            Matcher in = Pattern.compile("'([^']*)'\\s+in\\s+parents").matcher(c.trim());
            Matcher tr = Pattern.compile("trashed\\s*=\\s*(true|false)").matcher(c.trim());
            if (m.matches()) {
                String v = String.valueOf(f.get(m.group(1).equals("title") ? "title" : "mimeType")), want = m.group(3).replaceAll("\\\\(.)", "$1");
                boolean ok = m.group(2).equals("contains") ? v.toLowerCase().contains(want.toLowerCase()) : v.equals(want) == m.group(2).equals("=");
                if (!ok) return false;
            } else if (in.matches()) {
                if (!js(f.get("parents")).contains("\"id\":\"" + in.group(1) + "\"")) return false;
            } else if (tr.matches()) {
                if (!tr.group(1).equals("false")) return false;
            } else throw new IllegalArgumentException(c);
        }
        return true;
    }

    static void drive(Req r) throws Exception {
        // Only reading is imitated: any method, POST and DELETE included, on a files URL is
        // answered as a list or a get, where Drive would insert, change or delete.
        if (bearer(r) == null) {
            r.json(401, map("error", map("errors", Arrays.asList(map("domain", "global", "reason", "authError", "message", "Invalid Credentials",
                    "locationType", "header", "location", "Authorization")), "code", 401, "message", "Invalid Credentials")));
            return;
        }
        Path root = data.resolve("drive");
        List<Map<String, Object>> all = new ArrayList<>();
        for (Path p : walk(root)) all.add(driveFile(r, root, p));
        try (Stream<Path> s = Files.walk(root)) {
            for (Path p : s.filter(p -> Files.isDirectory(p) && !p.equals(root)).sorted().collect(Collectors.toList())) all.add(driveFile(r, root, p));
        }
        String id = r.path.replaceFirst("^/drive/v2/files/?", "");
        if (!id.isEmpty()) {
            for (Map<String, Object> f : all) {
                if (!f.get("id").equals(id)) continue;
                if (!"media".equals(r.q("alt"))) r.json(200, f);
                else if (f.get("downloadUrl") == null) r.json(403, map("error", map("code", 403, "message", "Only files with binary content can be downloaded.")));
                else serveFile(r, pathOf(root, id));
                return;
            }
            r.json(404, map("error", map("code", 404, "message", "File not found: " + id)));
            return;
        }
        List<Map<String, Object>> hits = new ArrayList<>();
        try {
            for (Map<String, Object> f : all) if (matches(f, r.q("q"))) hits.add(f);
        } catch (IllegalArgumentException e) {
            r.json(400, map("error", map("code", 400, "message", "Invalid query: " + e.getMessage())));
            return;
        }
        // pageToken is just the index of the first hit to return and maxResults has no upper
        // bound, while Drive's page tokens are opaque and maxResults stops at 1000; with 250 hits,
        // maxResults 100 and pageToken 200, items 200 to 249 come back with no nextPageToken.
        int from = r.q("pageToken") == null || r.q("pageToken").isEmpty() ? 0 : Integer.parseInt(r.q("pageToken"));
        int size = r.q("maxResults") == null ? 100 : Integer.parseInt(r.q("maxResults")), to = Math.min(hits.size(), from + size);
        Map<String, Object> out = map("kind", "drive#fileList", "items", hits.subList(Math.min(from, to), to));
        if (to < hits.size()) out.put("nextPageToken", "" + to);
        r.json(200, out);
    }

    static Path pathOf(Path root, String id) throws Exception {
        for (Path p : walk(root)) if (driveId(root, p).equals(id)) return p;
        return null;
    }

    // ---- helpers

    static void serveFile(Req r, Path p) throws IOException {
        if (p == null || !Files.isRegularFile(p)) { r.send(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return; }
        byte[] b = Files.readAllBytes(p);
        // Only a bytes=first-last or bytes=first- range is honoured; a suffix range such as
        // bytes=-500 fails the match and the whole file is sent with 200, whereas S3 and the HTTP
        // range rules return just the last 500 bytes.
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(r.header("Range")));
        r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (!m.matches()) { r.send(200, mime(p), b); return; }
        int from = Integer.parseInt(m.group(1)), to = m.group(2).isEmpty() ? b.length - 1 : Math.min(b.length - 1, Integer.parseInt(m.group(2)));
        if (from >= b.length) {
            r.ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
            r.send(416, "text/plain", new byte[0]);
            return;
        }
        r.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
        r.send(206, mime(p), Arrays.copyOfRange(b, from, to + 1));
    }

    // Resolves rel under dir, refusing any path that leaves it.
    static Path under(Path dir, String rel) throws IOException {
        Path p = dir.resolve(rel).normalize();
        if (!p.startsWith(dir.normalize())) throw new IOException("outside " + dir + ": " + rel);
        return p;
    }

    static String ext(String name) { int i = name.lastIndexOf('.'); return i < 0 ? "" : name.substring(i + 1).toLowerCase(); }

    static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); } catch (UnsupportedEncodingException e) { throw new RuntimeException(e); }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // JSON text, ASCII only (the Dropbox-API-Result header must be ASCII).
    static String js(Object o) {
        if (o == null) return "null";
        if (o instanceof Map) return ((Map<?, ?>) o).entrySet().stream().map(e -> js(e.getKey()) + ":" + js(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        if (o instanceof List) return ((List<?>) o).stream().map(StandInServer::js).collect(Collectors.joining(",", "[", "]"));
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        StringBuilder b = new StringBuilder("\"");
        for (char c : o.toString().toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 || c > 0x7e ? String.format("\\u%04x", (int) c) : "" + c);
        return b.append('"').toString();
    }
}
