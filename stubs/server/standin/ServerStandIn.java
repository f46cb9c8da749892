/*
 * Stand-in for the company server that the app talks to (Constants.DOMAIN + "/postdataprocessing.php")
 * and for the two AWS services that SyncService uses (S3 PutObject on the bucket "paypeople" and
 * Rekognition SearchFacesByImage). For the tests and the start example only; not part of the app.
 * Every answer is computed from the request and from what it holds: the company of data.json and
 * the faces trained through it. A face "matches" when its image bytes are the same.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerStandIn {

    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, byte[]> trainedImages = new ConcurrentHashMap<>();
    private final Map<String, byte[]> s3Objects = new ConcurrentHashMap<>();
    private final Map<String, String> s3Acls = new ConcurrentHashMap<>();
    private final List<JSONObject> marks = Collections.synchronizedList(new ArrayList<JSONObject>());

    private ServerStandIn(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    public static ServerStandIn start(File dataFile) throws Exception {
        return new ServerStandIn(new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The image that trains the face of employee empid, or null. */
    public byte[] trainedImage(String empid) {
        return trainedImages.get(empid);
    }

    /** The canned ACL that the S3 object key was put with ("private" when none was given). */
    public String s3Acl(String key) {
        return s3Acls.get(key);
    }

    /** The attendance marks accepted so far, each with the employee and the request's fields. */
    public List<JSONObject> marks() {
        return new ArrayList<>(marks);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] body = readAll(exchange.getRequestBody());
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        // Answered whatever the path, method or signature; Rekognition checks each request's
        // signature and rejects one that does not match.
        if (target != null && target.endsWith(".SearchFacesByImage")) {
            send(exchange, 200, "application/x-amz-json-1.1", searchFaces(new JSONObject(utf8(body))).toString().getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("PUT") && path.startsWith("/paypeople/")) {
            putS3Object(exchange, path.substring("/paypeople/".length()), body);
        } else if (method.equals("GET") && path.startsWith("/images/") && path.endsWith(".jpg")) {
            byte[] image = trainedImages.get(path.substring("/images/".length(), path.length() - 4));
            if (image == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "image/jpeg", image);
            }
        } else if (method.equals("POST") && path.equals("/postdataprocessing.php")) {
            Map<String, byte[]> fields = fields(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            send(exchange, 200, "application/json", page(fields).toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    // ---- postdataprocessing.php ----

    private JSONObject page(Map<String, byte[]> fields) throws Exception {
        String pagename = field(fields, "pagename");
        String user = fields.containsKey("userId") ? field(fields, "userId") : field(fields, "userid");
        boolean signedIn = data.getString("empId").equals(user) && data.getString("token").equals(field(fields, "token"));
        switch (pagename) {
            case "emptraining":
                return signedIn ? train(field(fields, "EID"), image(fields)) : answer("6", "Invalid Token");
            case "markAttendanceCommonAwsNew":
                return signedIn ? markAttendance(fields) : answer("6", "Invalid Token");
            case "markAttendanceCommonAws": {
                JSONObject employee = employeeByTag(field(fields, "tag"));
                if (!signedIn || employee == null) {
                    return new JSONObject().put("status", "fail");
                }
                record(employee, fields);
                return new JSONObject().put("status", "success");
            }
            case "employee_project":
            case "employee_company": {
                if (!signedIn) {
                    return new JSONObject().put("resp", "fail");
                }
                boolean byProject = pagename.equals("employee_project");
                String input = field(fields, "input").toLowerCase(Locale.ROOT);
                JSONArray list = new JSONArray();
                for (JSONObject employee : employees()) {
                    boolean listed = byProject ? worksOn(employee, field(fields, "projectId"))
                            : employee.getString("empName").toLowerCase(Locale.ROOT).contains(input)
                            || employee.getString("Ecode").toLowerCase(Locale.ROOT).contains(input);
                    if (listed) {
                        list.put(new JSONObject()
                                .put(byProject ? "empid" : "empId", employee.getString("empid"))
                                .put("Ecode", employee.getString("Ecode"))
                                .put("empName", employee.getString("empName"))
                                .put("status", trainedImages.containsKey(employee.getString("empid")) ? "1" : "0"));
                    }
                }
                return new JSONObject().put("resp", "success").put("employeeList", list);
            }
            default:
                return new JSONObject().put("resp", "fail");
        }
    }

    private JSONObject train(String empid, byte[] image) throws Exception {
        if (image.length == 0) {
            return answer("5", "Image is empty");
        }
        JSONObject owner = trainedOwner(image);
        if (owner != null && !owner.getString("empid").equals(empid)) {
            return answer("3", "This face is already trained").put("ecode", owner.getString("Ecode"));
        }
        trainedImages.put(empid, image);
        return answer("1", "Face trained");
    }

    private JSONObject markAttendance(Map<String, byte[]> fields) throws Exception {
        String project = field(fields, "projectid");
        if (!project.equals("0") && !isProject(project)) {
            return answer("7", "Project not found");
        }
        byte[] image = image(fields);
        if (image.length == 0) {
            return answer("5", "Image is empty");
        }
        if (!isJpegOrPng(image)) {
            return answer("3", "No face found");
        }
        JSONObject tagged = employeeByTag(field(fields, "tag"));
        if (tagged != null) {
            record(tagged, fields);
            return answer("4", "Attendance marked").put("userdetails", new JSONArray().put(userDetails(tagged)));
        }
        JSONObject owner = trainedOwner(image);
        if (owner != null && (project.equals("0") || worksOn(owner, project))) {
            record(owner, fields);
            return answer("1", "Attendance marked").put("userdetails", new JSONArray().put(userDetails(owner)));
        }
        if (owner != null) {
            return answer("9", "Employee is not on this project").put("userdetails", new JSONArray().put(userDetails(owner)));
        }
        JSONArray candidates = new JSONArray();
        for (JSONObject employee : employees()) {
            if (trainedImages.containsKey(employee.getString("empid")) && (project.equals("0") || worksOn(employee, project))) {
                candidates.put(userDetails(employee));
            }
        }
        return answer("2", "Select the employee").put("userdetails", candidates);
    }

    private JSONObject userDetails(JSONObject employee) throws Exception {
        return new JSONObject()
                .put("EID", employee.getString("empid"))
                .put("Ecode", employee.getString("Ecode"))
                .put("empName", employee.getString("empName"))
                .put("trained_image", url() + "/images/" + employee.getString("empid") + ".jpg");
    }

    private void record(JSONObject employee, Map<String, byte[]> fields) throws Exception {
        JSONObject mark = new JSONObject().put("empid", employee.getString("empid"));
        for (Map.Entry<String, byte[]> entry : fields.entrySet()) {
            if (!entry.getKey().equals("image")) {
                mark.put(entry.getKey(), utf8(entry.getValue()));
            }
        }
        marks.add(mark);
    }

    private static JSONObject answer(String status, String msg) throws Exception {
        return new JSONObject().put("status", status).put("msg", msg);
    }

    // ---- S3 and Rekognition ----

    private void putS3Object(HttpExchange exchange, String key, byte[] body) throws Exception {
        String contentSha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        // Chunk signatures are dropped unread, and no signature is checked on the PUT, unlike S3,
        // which rejects a request or chunk whose signature does not match.
        byte[] object = contentSha != null && contentSha.startsWith("STREAMING-") ? awsChunked(body) : body;
        s3Objects.put(key, object);
        String acl = exchange.getRequestHeaders().getFirst("x-amz-acl");
        s3Acls.put(key, acl == null ? "private" : acl);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(object)) {
            md5.append(String.format("%02x", b));
        }
        exchange.getResponseHeaders().add("ETag", "\"" + md5 + "\"");
        send(exchange, 200, "text/plain", new byte[0]);
    }

    /** The data of an aws-chunked body: "hex-size;chunk-signature=...\r\n" data "\r\n", to size 0. */
    private static byte[] awsChunked(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < text.length()) {
            int lineEnd = text.indexOf("\r\n", pos);
            int size = Integer.parseInt(text.substring(pos, lineEnd).split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(body, lineEnd + 2, size);
            pos = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private JSONObject searchFaces(JSONObject request) throws Exception {
        JSONArray matches = new JSONArray();
        // A key with no stored object gives an empty FaceMatches list here, whereas Rekognition
        // answers an image it cannot read from S3 with an InvalidS3ObjectException error.
        byte[] object = s3Objects.get(request.getJSONObject("Image").getJSONObject("S3Object").getString("Name"));
        JSONObject owner = object == null ? null : trainedOwner(object);
        // A CollectionId other than companyId also gives an empty list here; Rekognition fails
        // with ResourceNotFoundException when the collection does not exist. An image with no face
        // still gets SearchedFaceConfidence 100.0, where Rekognition returns an
        // InvalidParameterException error.
        if (owner != null && request.getString("CollectionId").equals(data.getString("companyId"))) {
            matches.put(new JSONObject().put("Similarity", 100.0).put("Face", new JSONObject()
                    .put("FaceId", owner.getString("empid"))
                    .put("ExternalImageId", owner.getString("empid") + ".jpg")
                    .put("Confidence", 100.0)));
        }
        return new JSONObject().put("FaceMatches", matches).put("SearchedFaceConfidence", 100.0);
    }

    // ---- company data ----

    private List<JSONObject> employees() throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray employees = data.getJSONArray("employees");
        for (int i = 0; i < employees.length(); i++) {
            list.add(employees.getJSONObject(i));
        }
        return list;
    }

    private boolean isProject(String projectId) throws Exception {
        JSONArray projects = data.getJSONArray("projects");
        for (int i = 0; i < projects.length(); i++) {
            if (projects.getJSONObject(i).getString("projectid").equals(projectId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean worksOn(JSONObject employee, String projectId) throws Exception {
        JSONArray projects = employee.getJSONArray("projects");
        for (int i = 0; i < projects.length(); i++) {
            if (projects.getString(i).equals(projectId)) {
                return true;
            }
        }
        return false;
    }

    /** The employee whose empid or Ecode the tag holds; null for "0" or an unknown tag. */
    private JSONObject employeeByTag(String tag) throws Exception {
        for (JSONObject employee : employees()) {
            if (tag.equals(employee.getString("empid")) || tag.equals(employee.getString("Ecode"))) {
                return employee;
            }
        }
        return null;
    }

    /** The employee whose trained image has exactly these bytes, or null. */
    private JSONObject trainedOwner(byte[] image) throws Exception {
        for (JSONObject employee : employees()) {
            if (Arrays.equals(image, trainedImages.get(employee.getString("empid")))) {
                return employee;
            }
        }
        return null;
    }

    private static boolean isJpegOrPng(byte[] image) {
        boolean jpeg = image.length > 2 && (image[0] & 0xFF) == 0xFF && (image[1] & 0xFF) == 0xD8;
        boolean png = image.length > 4 && (image[0] & 0xFF) == 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
        return jpeg || png;
    }

    // ---- HTTP ----

    /** The request's fields: the parts of a multipart/form-data body, or the members of a JSON one. */
    private static Map<String, byte[]> fields(String contentType, byte[] body) throws Exception {
        Map<String, byte[]> fields = new HashMap<>();
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote("--" + boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                Matcher name = PART_NAME.matcher(headerEnd < 0 ? "" : part.substring(0, headerEnd));
                if (name.find()) {
                    String content = part.substring(headerEnd + 4, part.length() - 2);
                    fields.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
                }
            }
        } else {
            JSONObject json = new JSONObject(utf8(body));
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fields.put(key, json.getString(key).getBytes(StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String field(Map<String, byte[]> fields, String name) {
        byte[] value = fields.get(name);
        return value == null ? "" : utf8(value);
    }

    private static byte[] image(Map<String, byte[]> fields) {
        byte[] image = fields.get("image");
        return image == null ? new byte[0] : image;
    }

    private static String utf8(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
