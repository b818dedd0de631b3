/*
 * Stand-in for the payment gateway, a server that can't be had. An HTTPS server on this machine
 * (${gateway.address}:443, certificate from ${gateway.keystore}) that answers the 3.0.6 SDK's
 * requests, written from what the SDK sends and reads: it issues card tokens, records charges with
 * their amounts (minor units), marks captures, refunds and voids, stores signatures and knows which
 * accounts are EMV-ready, and keeps the reader profiles (/config_profile) of each device model.
 * Errors are a non-2xx status with {"message", "status"}; a path it does not serve gets a
 * plain-text 404. Its TLS comes from the JVM's default provider: under Robolectric,
 * start it inside the test (the JDK's own TLS can't set itself up once Robolectric's provider leads).
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class GatewayServer {

    private static final class Account {
        String key;
        String token;
        boolean emvReady;
    }

    private static final class ChargeRecord {
        String token;
        Account account;
        int amount;
        int amountRefunded;
        boolean captured;
        boolean voided;
        String currency;
        Object metadata;
        String signature;
        String confirmation;
    }

    /** A refused request: its status and message go back as the error body. */
    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> cardTokens = new HashMap<>();
    private final Map<String, ChargeRecord> charges = new HashMap<>();
    /** Reader profiles by device model ("MANUFACTURER MODEL"), as the SDK posts them. */
    private final Map<String, JSONObject> profiles = new HashMap<>();
    private int serial;
    private HttpsServer server;

    /** Starts the gateway on -Dgateway.address port 443 with the key store -Dgateway.keystore. */
    public static GatewayServer start() throws Exception {
        GatewayServer gateway = new GatewayServer();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("gateway.keystore"))) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        InetAddress address = InetAddress.getByAddress(addressBytes(System.getProperty("gateway.address")));
        gateway.server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        gateway.server.setHttpsConfigurator(new HttpsConfigurator(tls));
        gateway.server.createContext("/", gateway::handle);
        gateway.server.start();
        return gateway;
    }

    private static byte[] addressBytes(String dotted) {
        String[] parts = dotted.split("\\.");
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i]);
        }
        return bytes;
    }

    public void stop() {
        server.stop(0);
    }

    /** Opens a merchant account: its API key, account token and whether it may take EMV cards. */
    public synchronized void addAccount(String key, String accountToken, boolean emvReady) {
        Account account = new Account();
        account.key = key;
        account.token = accountToken;
        account.emvReady = emvReady;
        accounts.put(accountToken, account);
    }

    /** Stores the reader profile of a device model, in the form the SDK posts it. */
    public synchronized void putProfile(JSONObject configProfile) throws JSONException {
        profiles.put(configProfile.getString("device_model"), configProfile);
    }

    /** The reader profile stored for a device model, or null. */
    public synchronized JSONObject profileOf(String deviceModel) {
        return profiles.get(deviceModel);
    }

    /** A stored profile as the SDK fetches it: one object per reader kind; {} for an unknown model. */
    private JSONObject profileFor(String deviceModel) throws JSONException {
        JSONObject stored = profiles.get(deviceModel);
        JSONObject reply = new JSONObject();
        if (stored != null) {
            for (String reader : new String[] {"rambler", "walker", "shuttle"}) {
                JSONObject profile = new JSONObject();
                profile.put("compatibility", stored.optInt(reader + "_compatibility"));
                profile.putOpt("config_settings", stored.opt(reader + "_settings"));
                reply.put(reader + "_profile", profile);
            }
        }
        return reply;
    }

    /** The signature stored for a charge, or null. */
    public synchronized String signatureOf(String chargeToken) {
        ChargeRecord charge = charges.get(chargeToken);
        return charge == null ? null : charge.signature;
    }

    /** The chip data that confirmed an EMV charge, or null. */
    public synchronized String confirmationOf(String chargeToken) {
        ChargeRecord charge = charges.get(chargeToken);
        return charge == null ? null : charge.confirmation;
    }

    /** The token of the charge made last, or null. */
    public synchronized String lastChargeToken() {
        return serial == 0 ? null : charges.containsKey("ch_" + serial) ? "ch_" + serial : null;
    }

    public synchronized boolean isVoided(String chargeToken) {
        ChargeRecord charge = charges.get(chargeToken);
        return charge != null && charge.voided;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        String type = "application/json";
        try {
            Map<String, Object> params = readParams(exchange);
            synchronized (this) {
                JSONObject reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().split("/"), params);
                if (reply == null) {
                    status = 404;
                    type = "text/plain";
                    body = "Not Found";
                } else {
                    body = reply.toString();
                }
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            body = error(refusal.getMessage(), refusal.status);
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = error("Malformed request: " + e.getMessage(), 400);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String error(String message, int status) {
        return "{\"message\":" + JSONObject.quote(message) + ",\"status\":" + status + "}";
    }

    /** Query and body parameters: a JSON body gives its top-level values, a form body its fields. */
    private static Map<String, Object> readParams(HttpExchange exchange) throws IOException, JSONException {
        Map<String, Object> params = new HashMap<>();
        readForm(exchange.getRequestURI().getRawQuery(), params);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.contains("json")) {
            JSONObject json = new JSONObject(body);
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.get(key));
            }
        } else {
            readForm(body, params);
        }
        return params;
    }

    private static void readForm(String form, Map<String, Object> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Answers a request; null when no endpoint stands at the path. */
    private JSONObject route(String method, String[] path, Map<String, Object> params) throws Refusal, JSONException {
        String route = method + " " + String.join("/", path);
        if (path.length == 4 && route.startsWith("GET /merchant_account/") && path[3].equals("info")) {
            return accountInfo(path[2], params);
        }
        switch (route) {
            case "POST /cards/tokenize":
                return tokenize(params);
            case "POST /charges":
            case "POST /authorize":
                return charge(params, route.equals("POST /charges"));
            case "POST /charges/decrypt_private_label_credit_card":
                return decrypt(params);
            case "GET /config_profile":
                return profileFor((String) params.get("device_model"));
            case "POST /config_profile":
                JSONObject posted = (JSONObject) params.get("config_profile");
                profiles.put(posted.getString("device_model"), posted);
                return new JSONObject();
            default:
                break;
        }
        if (path.length != 4 || !path[1].equals("charges")) {
            return null;
        }
        String action = method + " " + path[3];
        if (!action.equals("POST refund") && !action.equals("POST void") && !action.equals("POST capture")
                && !action.equals("PUT update_signature") && !action.equals("POST confirmation")) {
            return null;
        }
        ChargeRecord charge = charges.get(path[2]);
        if (charge == null || !charge.account.key.equals(params.get("key"))) {
            authorise(params, false);
            throw new Refusal(404, "No such charge: " + path[2]);
        }
        switch (action) {
            case "POST refund":
                int refund = amount(params);
                if (charge.voided || !charge.captured) {
                    throw new Refusal(422, "Only a captured charge can be refunded");
                }
                if (refund > charge.amount - charge.amountRefunded) {
                    throw new Refusal(422, "Refund exceeds the amount left on the charge");
                }
                charge.amountRefunded += refund;
                break;
            case "POST void":
                if (charge.voided || charge.amountRefunded > 0) {
                    throw new Refusal(422, "Charge already voided or refunded");
                }
                charge.voided = true;
                break;
            case "POST capture":
                int capture = amount(params);
                if (charge.captured || charge.voided) {
                    throw new Refusal(422, "Charge already captured or voided");
                }
                if (capture > charge.amount) {
                    throw new Refusal(422, "Capture exceeds the authorized amount");
                }
                charge.amount = capture;
                charge.captured = true;
                break;
            case "POST confirmation":
                // The chip's batch data confirms an EMV charge.
                charge.confirmation = String.valueOf(params.get("tlv"));
                break;
            default:
                String signature = (String) params.get("signature_data");
                if (signature == null || signature.isEmpty()) {
                    throw new Refusal(422, "No signature data");
                }
                charge.signature = signature;
                break;
        }
        return chargeJson(charge);
    }

    /** The account that the key opens; when the request names an account token it must be that one's. */
    private Account authorise(Map<String, Object> params, boolean withAccount) throws Refusal {
        Object key = params.get("key");
        Object token = params.get("account_token");
        for (Account account : accounts.values()) {
            if (account.key.equals(key) && (!withAccount || token == null || account.token.equals(token))) {
                return account;
            }
        }
        throw new Refusal(401, "Invalid API key or account token");
    }

    private JSONObject accountInfo(String accountToken, Map<String, Object> params) throws Refusal, JSONException {
        Account account = accounts.get(accountToken);
        if (account == null) {
            throw new Refusal(404, "No such merchant account: " + accountToken);
        }
        if (!account.key.equals(params.get("key"))) {
            throw new Refusal(401, "Invalid API key");
        }
        return new JSONObject().put("account_token", account.token).put("is_emv_ready", String.valueOf(account.emvReady));
    }

    private JSONObject tokenize(Map<String, Object> params) throws Refusal, JSONException {
        authorise(params, true);
        String number = cardNumber(params);
        String token = "tok_" + (++serial);
        cardTokens.put(token, number);
        return new JSONObject().put("token", token);
    }

    /** A sale (captured at once) or, for /authorize, an authorization to capture later; cash takes no card. */
    private JSONObject charge(Map<String, Object> params, boolean sale) throws Refusal, JSONException {
        Account account = authorise(params, true);
        ChargeRecord charge = new ChargeRecord();
        charge.amount = amount(params);
        Object tlv = params.get("tlv");
        boolean emv = tlv instanceof String && !((String) tlv).isEmpty();
        if (emv) {
            if (!account.emvReady) {
                throw new Refusal(422, "The account takes no EMV cards");
            }
            if (!luhn(emvCardNumber((String) tlv))) {
                throw new Refusal(422, "Invalid card number");
            }
        } else if (!"cash".equals(params.get("transaction_method"))) {
            cardNumber(params);
        }
        charge.account = account;
        charge.captured = sale;
        Object currency = params.get("currency");
        charge.currency = currency == null || currency.toString().isEmpty() ? "USD" : currency.toString();
        charge.metadata = params.get("metadata");
        if (charge.metadata instanceof String && ((String) charge.metadata).startsWith("{\"")) {
            charge.metadata = new JSONObject((String) charge.metadata);
        }
        charge.token = "ch_" + (++serial);
        charges.put(charge.token, charge);
        JSONObject reply = chargeJson(charge);
        // An EMV charge is authorised online: the issuer's answer for the chip is authorisation
        // response code "00" (tag 8A).
        return emv ? reply.put("status", "approved").put("response_tlv", "8A023030") : reply;
    }

    /** The card number of an EMV transaction: tag 5A of its TLV, BCD padded with F. */
    private static String emvCardNumber(String tlv) {
        java.util.regex.Matcher pan = java.util.regex.Pattern.compile("5A([0-9A-Fa-f]{2})").matcher(tlv);
        int i = 0;
        while (pan.find(i)) {
            int start = pan.end();
            int end = start + 2 * Integer.parseInt(pan.group(1), 16);
            if (pan.start() % 2 == 0 && end <= tlv.length()) {
                return tlv.substring(start, end).replaceAll("[Ff]+$", "");
            }
            i = pan.start() + 1;
        }
        return "";
    }

    private JSONObject decrypt(Map<String, Object> params) throws Refusal, JSONException {
        authorise(params, false);
        String[] track = track(String.valueOf(params.get("card")));
        if (track == null) {
            throw new Refusal(422, "Card data can't be read");
        }
        return new JSONObject().put("number", track[0]).put("name", track[1])
                .put("exp_year", track[2].substring(0, 2)).put("exp_month", track[2].substring(2, 4));
    }

    private static JSONObject chargeJson(ChargeRecord charge) throws JSONException {
        JSONObject json = new JSONObject().put("token", charge.token).put("amount", charge.amount)
                .put("currency", charge.currency).put("captured", charge.captured).put("voided", charge.voided)
                .put("refunded", charge.amountRefunded == charge.amount).put("amount_refunded", charge.amountRefunded)
                .put("reference_id", "ref_" + charge.token);
        if (charge.metadata instanceof JSONObject) {
            json.put("metadata", charge.metadata);
        }
        return json;
    }

    /** Minor units, a whole positive number. */
    private static int amount(Map<String, Object> params) throws Refusal {
        try {
            int amount = Integer.parseInt(String.valueOf(params.get("amount")));
            if (amount > 0) {
                return amount;
            }
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new Refusal(422, "Invalid amount: " + params.get("amount"));
    }

    /**
     * The card's number: from a swipe's tracks ("card" as a string; a reader's encrypted data, which
     * this stand-in can't read, is taken as it is) or from the keyed fields, either top-level or in a
     * "card" object. A keyed card must pass the Luhn check and not be expired.
     */
    private static String cardNumber(Map<String, Object> params) throws Refusal, JSONException {
        Object card = params.get("card");
        if (card instanceof String && !((String) card).isEmpty()) {
            String[] track = track((String) card);
            return track == null ? (String) card : track[0];
        }
        Map<String, Object> fields = params;
        if (card instanceof JSONObject) {
            fields = new HashMap<>();
            for (java.util.Iterator<String> keys = ((JSONObject) card).keys(); keys.hasNext(); ) {
                String key = keys.next();
                fields.put(key, ((JSONObject) card).get(key));
            }
        }
        String number = String.valueOf(fields.get("number"));
        if (!luhn(number)) {
            throw new Refusal(422, "Invalid card number");
        }
        try {
            int month = Integer.parseInt(String.valueOf(fields.get("exp_month")));
            int year = Integer.parseInt(String.valueOf(fields.get("exp_year")));
            if (month >= 1 && month <= 12 && !YearMonth.of(year < 100 ? 2000 + year : year, month).isBefore(YearMonth.now())) {
                return number;
            }
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new Refusal(422, "Invalid expiry date");
    }

    private static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /**
     * Reads magnetic-stripe data, as text or as hex bytes (groups split by spaces): track 1
     * "%B<number>^<name>^<YYMM>..." or track 2 ";<number>=<YYMM>...". Gives {number, name, YYMM}.
     */
    private static String[] track(String data) {
        String text = data;
        String hex = data.replace(" ", "");
        if (hex.matches("([0-9a-fA-F]{2})+")) {
            StringBuilder decoded = new StringBuilder();
            for (int i = 0; i < hex.length(); i += 2) {
                decoded.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
            }
            text = decoded.toString();
        }
        java.util.regex.Matcher one = java.util.regex.Pattern.compile("%B(\\d{12,19})\\^([^^]*)\\^(\\d{4})").matcher(text);
        if (one.find()) {
            return new String[] {one.group(1), one.group(2).trim(), one.group(3)};
        }
        java.util.regex.Matcher two = java.util.regex.Pattern.compile(";(\\d{12,19})=(\\d{4})").matcher(text);
        if (two.find()) {
            return new String[] {two.group(1), "", two.group(2)};
        }
        return null;
    }

}
