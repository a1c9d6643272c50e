// Stand-in for the app's server, for local runs and tests: accounts and items kept in memory, served under http://127.0.0.1:PORT/api/v1/ with the app's envelope and basic auth (user id : api_key).
package uk.co.calreno.passwordpig.stubs;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static fi.iki.elonen.NanoHTTPD.Response.Status.BAD_REQUEST;
import static fi.iki.elonen.NanoHTTPD.Response.Status.NOT_FOUND;
import static fi.iki.elonen.NanoHTTPD.Response.Status.OK;
import static fi.iki.elonen.NanoHTTPD.Response.Status.UNAUTHORIZED;

public class StubServer extends NanoHTTPD {

    /** Every "email" the server sent, as "email to ADDRESS: TEXT". */
    public final List<String> emails = Collections.synchronizedList(new ArrayList<String>());

    private static final Pattern VALUE = Pattern.compile("item_values\\[\\s*(\\d+)\\s*\\]\\[(name|value|order)\\]");
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private long nextId = 1;

    private static class Account {
        long id;
        String name, username, email, password, question, answer, apiKey, appSalt, dateAdded;
        String expiry = "", subscriptionType = "trial";
        boolean answerOk, passwordOk;
        final Map<Long, JSONObject> items = new LinkedHashMap<>();
    }

    private static class Fail extends RuntimeException {
        final Response.Status status;

        Fail(Response.Status status, String message) {
            super(message);
            this.status = status;
        }
    }

    public StubServer(int port) {
        super("127.0.0.1", port);
        dates.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getListeningPort() + "/api/v1/";
    }

    /** For tests: sets when an account signed up ("yyyy-MM-dd HH:mm:ss", UTC), e.g. to end its trial. */
    public synchronized void setDateAdded(String username, String dateAdded) {
        byUsername(username).dateAdded = dateAdded;
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("Stub server at " + server.baseUrl());
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        String uri = session.getUri();
        System.out.println(session.getMethod() + " " + uri);
        Map<String, String> files = new HashMap<>();
        try {
            session.parseBody(files); // always read the body, so a kept-alive connection stays in step
            Map<String, List<String>> params = session.getParameters();
            for (Map.Entry<String, String> f : files.entrySet()) {
                // nanohttpd files a text part that has its own Content-Type (as loopj sends it) under a null file name
                List<String> value = params.get(f.getKey());
                if (value != null && value.size() == 1 && value.get(0) == null)
                    value.set(0, new String(Files.readAllBytes(Paths.get(f.getValue())), StandardCharsets.UTF_8));
            }
            if (uri.startsWith("/images/")) {
                byte[] image = images.get(uri.substring(8).replaceAll("\\.png$", ""));
                if (image == null)
                    return newFixedLengthResponse(NOT_FOUND, MIME_PLAINTEXT, "No image");
                return newFixedLengthResponse(OK, "application/octet-stream", new ByteArrayInputStream(image), image.length);
            }
            if (!uri.startsWith("/api/v1/"))
                throw new Fail(NOT_FOUND, "Unknown endpoint");
            Object data = handle(uri.substring(8), params, files, session.getHeaders().get("authorization"));
            return json(OK, new JSONObject().put("Response", "Success").put("Data", data));
        } catch (Fail f) {
            return failure(f.status, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return failure(BAD_REQUEST, "Invalid request: " + e.getMessage());
        }
    }

    private Object handle(String path, Map<String, List<String>> p, Map<String, String> files, String auth) throws Exception {
        switch (path) {
            case "app_users/register":
                return register(p);
            case "app_users/login": {
                Account a = byUsername(need(p, "username"));
                if (a == null || !a.password.equals(need(p, "master_password")))
                    throw new Fail(UNAUTHORIZED, "Invalid username or password");
                return user(a);
            }
            case "app_users/forgotten_username":
                return question(byEmail(need(p, "email_address"), null));
            case "app_users/forgotten_password":
                return question(byEmail(need(p, "email_address"), need(p, "username")));
            case "app_users/security_question":
                return reset(p);
        }
        Account a = authorise(auth);
        switch (path) {
            case "app_users/update_account": {
                String username = need(p, "username");
                Account other = byUsername(username);
                if (other != null && other != a)
                    throw new Fail(BAD_REQUEST, "That username is already taken");
                a.name = need(p, "name");
                a.email = need(p, "email_address");
                a.username = username;
                return user(a);
            }
            case "app_users/update_password":
                return updatePassword(a, p);
            case "app_users/update_question":
                return updateQuestion(a, p);
            case "app_users/delete_account":
                accounts.remove(a.id);
                images.keySet().removeIf(k -> k.startsWith(a.id + "/"));
                return message("Your account has been deleted");
            case "app_users/subscribe_android":
            case "app_users/validate_receipt_android":
                return subscribe(a, need(p, "receipt-data"));
            case "items/add":
                return addItem(a, p, files);
            case "items/edit":
                return editItem(a, p, files);
            case "items/delete": {
                long id = Long.parseLong(need(p, "item_id").trim());
                a.items.remove(id);
                images.remove(a.id + "/" + id);
                return new JSONObject().put("item_id", id);
            }
            case "items/favourite": {
                JSONObject item = item(a, need(p, "item_id"));
                item.put("is_favourite", yesNo(need(p, "favourite")));
                item.put("last_updated", now());
                return item;
            }
            default:
                throw new Fail(NOT_FOUND, "Unknown endpoint");
        }
    }

    private Object register(Map<String, List<String>> p) throws Exception {
        String username = need(p, "username"), email = need(p, "email_address"), password = need(p, "master_password");
        Account a = new Account();
        a.name = need(p, "name");
        a.question = need(p, "security_question");
        a.answer = need(p, "security_answer");
        if (!email.equals(need(p, "confirm_email_address")))
            throw new Fail(BAD_REQUEST, "Email addresses do not match");
        if (!password.equals(need(p, "confirm_master_password")))
            throw new Fail(BAD_REQUEST, "Master passwords do not match");
        if (byUsername(username) != null)
            throw new Fail(BAD_REQUEST, "That username is already taken");
        a.id = nextId++;
        a.username = username;
        a.email = email;
        a.password = password;
        a.apiKey = key(16);
        a.appSalt = key(16);
        a.dateAdded = now();
        // a new account starts with an example entry that has no values yet
        a.items.put(1L, new JSONObject().put("item_id", 1).put("title", "Email").put("image", "email.png").put("image_url", imageUrl(a, 1))
                .put("category_id", 1).put("type", "standard").put("is_favourite", "n").put("last_updated", a.dateAdded).put("values", new JSONArray()));
        accounts.put(a.id, a);
        return user(a);
    }

    private Object reset(Map<String, List<String>> p) throws Exception {
        String type = need(p, "type_of_reset");
        boolean password = type.equals("password_reset");
        if (!password && !type.equals("username_reset"))
            throw new Fail(BAD_REQUEST, "Unknown type_of_reset");
        Account a = byEmail(need(p, "email_address"), password ? need(p, "username") : null);
        checkAnswer(a, need(p, "security_answer"));
        if (password) {
            a.password = key(6);
            email(a, "your temporary master password is " + a.password);
        } else {
            email(a, "your username is " + a.username);
        }
        return null; // an action with nothing to return: the reply has no "Data"
    }

    private Object updatePassword(Account a, Map<String, List<String>> p) throws Exception {
        switch (need(p, "stage_of_request").trim()) {
            case "1":
                a.answerOk = false;
                return question(a);
            case "2":
                a.answerOk = false;
                checkAnswer(a, need(p, "security_answer"));
                a.answerOk = true;
                return message("Security answer accepted");
            case "3":
                if (!a.answerOk)
                    throw new Fail(UNAUTHORIZED, "Please answer your security question first");
                String password = need(p, "master_password");
                if (!password.equals(need(p, "confirm_master_password")))
                    throw new Fail(BAD_REQUEST, "Master passwords do not match");
                a.password = password;
                a.answerOk = false;
                return message("Your master password has been updated");
            default:
                throw new Fail(BAD_REQUEST, "Unknown stage_of_request");
        }
    }

    private Object updateQuestion(Account a, Map<String, List<String>> p) throws Exception {
        switch (need(p, "stage_of_request").trim()) {
            case "1":
                a.passwordOk = a.password.equals(need(p, "master_password"));
                if (!a.passwordOk)
                    throw new Fail(UNAUTHORIZED, "Incorrect master password");
                return message("Master password accepted");
            case "2":
                if (!a.passwordOk)
                    throw new Fail(UNAUTHORIZED, "Please enter your master password first");
                String question = need(p, "security_question"), answer = need(p, "security_answer");
                if (!answer.equals(need(p, "confirm_security_answer")))
                    throw new Fail(BAD_REQUEST, "Security answers do not match");
                a.question = question;
                a.answer = answer;
                a.passwordOk = false;
                return message("Your security question has been updated");
            default:
                throw new Fail(BAD_REQUEST, "Unknown stage_of_request");
        }
    }

    private Object subscribe(Account a, String receipt) throws Exception {
        long purchaseTime;
        try {
            purchaseTime = new JSONObject(new String(Base64.getDecoder().decode(receipt.trim()), StandardCharsets.UTF_8)).getLong("purchaseTime");
        } catch (Exception e) {
            throw new Fail(BAD_REQUEST, "Invalid receipt");
        }
        Calendar expiry = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        expiry.setTimeInMillis(purchaseTime);
        expiry.add(Calendar.YEAR, 1);
        a.expiry = dates.format(expiry.getTime());
        a.subscriptionType = "subscription";
        return message("Your subscription is active")
                .put("subscription_expiry_date", a.expiry)
                .put("last_subscription_type", a.subscriptionType);
    }

    private Object addItem(Account a, Map<String, List<String>> p, Map<String, String> files) throws Exception {
        long id = Long.parseLong(need(p, "item[id]").trim());
        JSONObject item = new JSONObject()
                .put("item_id", id)
                .put("title", need(p, "item[title]"))
                .put("image", first(p, "item[image]", ""))
                .put("image_url", imageUrl(a, id))
                .put("category_id", Long.parseLong(need(p, "item[category_id]").trim()))
                .put("type", need(p, "item[type]"))
                .put("is_favourite", yesNo(first(p, "item[is_favourite]", "n")))
                .put("last_updated", now())
                .put("values", values(p));
        images.remove(a.id + "/" + id);
        storeImage(a, id, files);
        a.items.put(id, item);
        return item;
    }

    private Object editItem(Account a, Map<String, List<String>> p, Map<String, String> files) throws Exception {
        String type = need(p, "type_of_update");
        if (!type.equals("standard") && !type.equals("custom") && !type.equals("custom_with_image"))
            throw new Fail(BAD_REQUEST, "Unknown type_of_update");
        JSONObject item = item(a, need(p, "item[id]"));
        long id = item.getLong("item_id");
        if (first(p, "item[category_id]", null) != null)
            item.put("category_id", Long.parseLong(first(p, "item[category_id]", null).trim()));
        if (first(p, "item[is_favourite]", null) != null)
            item.put("is_favourite", yesNo(first(p, "item[is_favourite]", null)));
        if (!type.equals("standard"))
            item.put("title", need(p, "item[title]"));
        if (type.equals("custom_with_image")) {
            item.put("image", need(p, "item[image]"));
            images.remove(a.id + "/" + id);
            storeImage(a, id, files);
        }
        item.put("values", values(p));
        item.put("last_updated", now());
        return item;
    }

    /** The item_values[N][name|value|order] fields, N possibly padded with spaces, in order of N. */
    private static JSONArray values(Map<String, List<String>> p) throws Exception {
        TreeMap<Integer, JSONObject> values = new TreeMap<>();
        for (Map.Entry<String, List<String>> e : p.entrySet()) {
            Matcher m = VALUE.matcher(e.getKey().trim());
            if (!m.matches() || e.getValue().isEmpty())
                continue;
            int n = Integer.parseInt(m.group(1));
            JSONObject value = values.get(n);
            if (value == null)
                values.put(n, value = new JSONObject().put("name", "").put("value", "").put("order", n + 1));
            String s = e.getValue().get(0);
            value.put(m.group(2), m.group(2).equals("order") ? (Object) Integer.parseInt(s.trim()) : s);
        }
        return new JSONArray(values.values());
    }

    private void storeImage(Account a, long id, Map<String, String> files) throws Exception {
        String upload = files.get("custom_image"); // a temp file nanohttpd deletes after the response
        if (upload != null)
            images.put(a.id + "/" + id, Files.readAllBytes(Paths.get(upload)));
    }

    private String imageUrl(Account a, long id) {
        return "http://127.0.0.1:" + getListeningPort() + "/images/" + a.id + "/" + id + ".png";
    }

    private JSONObject item(Account a, String id) {
        JSONObject item = a.items.get(Long.parseLong(id.trim()));
        if (item == null)
            throw new Fail(BAD_REQUEST, "Item not found");
        return item;
    }

    private JSONObject user(Account a) throws Exception {
        return new JSONObject()
                .put("id", a.id)
                .put("name", a.name)
                .put("username", a.username)
                .put("email_address", a.email)
                .put("api_key", a.apiKey)
                .put("app_salt", a.appSalt)
                .put("date_added", a.dateAdded)
                .put("subscription_expiry_date", a.expiry)
                .put("last_subscription_type", a.subscriptionType)
                .put("items", new JSONArray(a.items.values()));
    }

    private Account authorise(String header) {
        try {
            String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            Account a = accounts.get(Long.parseLong(pair[0]));
            if (header.startsWith("Basic ") && a != null && a.apiKey.equals(pair[1]))
                return a;
        } catch (RuntimeException e) {
            // missing or malformed header: refused below
        }
        throw new Fail(UNAUTHORIZED, "Please log in again");
    }

    private Account byUsername(String username) {
        for (Account a : accounts.values())
            if (a.username.equalsIgnoreCase(username.trim()))
                return a;
        return null;
    }

    private Account byEmail(String email, String username) {
        for (Account a : accounts.values())
            if (a.email.equalsIgnoreCase(email.trim()) && (username == null || a.username.equalsIgnoreCase(username.trim())))
                return a;
        throw new Fail(BAD_REQUEST, "No account matches those details");
    }

    private static void checkAnswer(Account a, String answer) {
        if (!a.answer.trim().equalsIgnoreCase(answer.trim()))
            throw new Fail(UNAUTHORIZED, "Incorrect security answer");
    }

    private static JSONObject question(Account a) throws Exception {
        return new JSONObject().put("security_question", a.question);
    }

    private static JSONObject message(String text) throws Exception {
        return new JSONObject().put("message", text);
    }

    private void email(Account a, String text) {
        String line = "email to " + a.email + ": " + text;
        emails.add(line);
        System.out.println(line);
    }

    private static String need(Map<String, List<String>> p, String name) {
        String value = first(p, name, null);
        if (value == null || value.trim().isEmpty())
            throw new Fail(BAD_REQUEST, "Please fill in " + name);
        return value;
    }

    private static String first(Map<String, List<String>> p, String name, String otherwise) {
        List<String> values = p.get(name);
        return values == null || values.isEmpty() ? otherwise : values.get(0);
    }

    private static String yesNo(String value) {
        return "y".equalsIgnoreCase(value.trim()) ? "y" : "n";
    }

    private String key(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x));
        return s.toString();
    }

    private String now() {
        return dates.format(new Date());
    }

    private static Response failure(Response.Status status, String message) {
        try {
            return json(status, new JSONObject().put("Response", "Failure").put("Error", new JSONArray().put(message)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Response json(Response.Status status, JSONObject body) {
        return newFixedLengthResponse(status, "application/json; charset=utf-8", body.toString());
    }
}
