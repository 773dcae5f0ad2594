/*
 * Stand-in for the user API server, which can't be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver that keeps the accounts in memory and does the real work. The tests and
 * the example start it in-process on a free port of this machine and point the system property
 * gb.api.root at getRoot(). It takes POST /userapi/user/<call> with a JSON body and answers
 * {"stat":"ok", ...} or {"stat":"ko"}; "user" is the account without its password.
 */
package userapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserApiServer implements HttpHandler {

    private static final String PATH = "/userapi/user/";
    private static final List<String> USER_CALLS = Arrays.asList("updateUser", "updatePhoto", "updateLogin", "updatePassword", "logout", "deleteUser");

    private final HttpServer mServer;
    private final Map<String, JSONObject> mAccounts = new LinkedHashMap<>();
    private final Map<String, byte[]> mPhotos = new HashMap<>();
    private int mLastId = 0;

    private UserApiServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(PATH, this);
        mServer.start();
    }

    /**
     * Starts a server on a free port of this machine.
     */
    public static UserApiServer start() throws IOException {
        return new UserApiServer();
    }

    public String getRoot(){
        return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort();
    }

    public void stop(){
        mServer.stop(0);
    }

    /**
     * The user of that id as the API shows it, or null when there is none.
     */
    public synchronized JSONObject getUser(String id) throws JSONException {
        JSONObject account = mAccounts.get(id);
        return account == null ? null : user(account);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try{
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = answer(exchange.getRequestURI().getPath().substring(PATH.length()), request);
            if(answer == null){
                status = 404;
                answer = ko();
            }
        }catch (JSONException e){
            status = 400;
            answer = new JSONObject();
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try(OutputStream out = exchange.getResponseBody()){
            out.write(body);
        }
    }

    /**
     * The answer to one call, or null for an unknown call.
     */
    private synchronized JSONObject answer(String call, JSONObject request) throws JSONException {
        switch(call){
            case "create": {
                String email = request.optString("email");
                String password = request.optString("password");
                String name = request.optString("name");
                if(email.isEmpty() || password.isEmpty() || name.isEmpty() || find(email) != null){
                    return ko();
                }
                return ok(newAccount().put("login", email).put("email", email).put("name", name).put("password", password));
            }
            case "login": {
                JSONObject account = find(request.optString("login"));
                boolean matches = account != null && account.has("password") && account.getString("password").equals(request.optString("password"));
                return matches ? ok(account) : ko();
            }
            case "socialLogin": {
                String network = request.optString("network");
                String socialId = request.optString("socialId");
                if(socialId.isEmpty()){
                    return ko();
                }
                for(JSONObject account : mAccounts.values()){
                    if(network.equals(account.optString("network")) && socialId.equals(account.optString("socialId"))){
                        return ok(account);
                    }
                }
                return ok(newAccount().put("network", network).put("socialId", socialId).put("name", request.opt("name")));
            }
            case "forgot":
                return find(request.optString("login")) != null ? new JSONObject().put("stat", "ok") : ko();
        }
        if(!USER_CALLS.contains(call)){
            return null;
        }
        String id = request.optString("userId");
        JSONObject account = mAccounts.get(id);
        if(account == null){
            return ko();
        }
        switch(call){
            case "updateUser":
                for(String name : new String[]{"name", "description", "location", "fields", "socialAccounts"}){
                    account.put(name, request.opt(name));
                }
                return ok(account);
            case "updatePhoto": {
                String photo = request.optString("photo");
                if(photo.isEmpty()){
                    return ko();
                }
                mPhotos.put(id, Base64.getDecoder().decode(photo));
                account.put("profilePictureUrl", getRoot() + "/photos/" + id + ".jpg");
                return new JSONObject().put("stat", "ok").put("url", account.getString("profilePictureUrl"));
            }
            case "updateLogin": {
                String login = request.optString("login");
                JSONObject other = find(login);
                if(login.isEmpty() || (other != null && other != account)){
                    return ko();
                }
                return ok(account.put("login", login));
            }
            case "updatePassword": {
                String newPassword = request.optString("newPassword");
                boolean oldMatches = !account.has("password") || account.getString("password").equals(request.optString("oldPassword"));
                if(!oldMatches || newPassword.isEmpty()){
                    return ko();
                }
                return ok(account.put("password", newPassword));
            }
            case "deleteUser":
                mAccounts.remove(id);
                mPhotos.remove(id);
                break;
        }
        return new JSONObject().put("stat", "ok");
    }

    /**
     * The account whose login or email is that, or null.
     */
    private JSONObject find(String loginOrEmail){
        for(JSONObject account : mAccounts.values()){
            if(!loginOrEmail.isEmpty() && (loginOrEmail.equals(account.optString("login")) || loginOrEmail.equals(account.optString("email")))){
                return account;
            }
        }
        return null;
    }

    private JSONObject newAccount() throws JSONException {
        String id = String.valueOf(++mLastId);
        JSONObject account = new JSONObject().put("id", id);
        mAccounts.put(id, account);
        return account;
    }

    private static JSONObject user(JSONObject account) throws JSONException {
        JSONObject user = new JSONObject(account.toString());
        user.remove("password");
        return user.put("hasPassword", account.has("password"));
    }

    private static JSONObject ok(JSONObject account) throws JSONException {
        return new JSONObject().put("stat", "ok").put("user", user(account));
    }

    private static JSONObject ko() throws JSONException {
        return new JSONObject().put("stat", "ko");
    }
}
