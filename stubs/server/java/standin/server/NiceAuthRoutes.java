/*
 * Stand-in backend (see TulipServer) and stand-in for the third-party identity-check page that
 * sign-up opens when Firebase phone log-in is off (SignupIntroActivity, SignupNiceAuthActivity).
 * request_params opens a check (req_no) and names the page, which this server serves itself: a
 * plain form for name, birth date, gender and mobile number. Sent, it goes to return_url with the
 * answers in the query; the app forwards them to update_result, which decides the refusal
 * condition (SignupRefuseActivity's codes) and keeps the identity for signup2 (AccountRoutes).
 */
package standin.server;

import com.google.gson.JsonObject;

import java.util.UUID;

class NiceAuthRoutes {

    /** Refusal conditions, as SignupRefuseActivity shows them. */
    static final int PASSED = 0;
    static final int AUTH_INCOMPLETE = 1;
    static final int ALREADY_JOINED = 11;
    static final int REJOIN_LIMIT = 14;
    static final int AGE_OUT_OF_RANGE = 21;

    static final String PAGE_PATH = "/nice/checkplus/";
    static final String RETURN_PATH = "/nice/return/";

    static void register(TulipServer server) {
        Store store = server.store;

        server.anon("POST", "/api/nice_auth/request_params/", request -> {
            Store.IdentityCheck check = new Store.IdentityCheck();
            check.reqNo = "REQ" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            store.identityChecks.put(check.reqNo, check);
            JsonObject params = new JsonObject();
            params.addProperty("query_string", "m=checkplusService&EncodeData=" + check.reqNo);
            params.addProperty("nice_service_url", request.base + PAGE_PATH);
            params.addProperty("return_url", request.base + RETURN_PATH);
            params.addProperty("req_no", check.reqNo);
            return TulipServer.Response.ok("params", params);
        });

        // The app posts query_string to the page.
        TulipServer.Handler page = request -> {
            Store.IdentityCheck check = store.identityChecks.get(request.param("EncodeData", ""));
            if (check == null || check.refusal >= 0) {
                return TulipServer.Response.text("text/html; charset=utf-8",
                        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>"
                                + "<p>잘못된 요청입니다.</p></body></html>");
            }
            return TulipServer.Response.text("text/html; charset=utf-8", "<!DOCTYPE html><html><head>"
                    + "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                    + "<title>본인 인증</title></head><body>"
                    + "<h3>본인 인증</h3>"
                    + "<form method=\"get\" action=\"" + escape(request.base + RETURN_PATH) + "\">"
                    + "<input type=\"hidden\" name=\"EncodeData\" value=\"" + escape(check.reqNo) + "\">"
                    + "<p><label>이름 <input name=\"name\" required></label></p>"
                    + "<p><label>생년월일 (YYYYMMDD) <input name=\"birthdate\" inputmode=\"numeric\" pattern=\"\\d{8}\" required></label></p>"
                    + "<p>성별 <label><input type=\"radio\" name=\"gender\" value=\"1\" required>남</label> "
                    + "<label><input type=\"radio\" name=\"gender\" value=\"0\">여</label></p>"
                    + "<p><label>휴대폰 번호 <input name=\"mobileno\" inputmode=\"numeric\" pattern=\"01\\d{8,9}\" required></label></p>"
                    + "<p><button type=\"submit\">인증하기</button></p>"
                    + "</form></body></html>");
        };
        server.anon("POST", PAGE_PATH, page);
        server.anon("GET", PAGE_PATH, page);

        // What a browser would show on return_url; the app doesn't load it, it reads its query.
        server.anon("GET", RETURN_PATH, request -> TulipServer.Response.text("text/html; charset=utf-8",
                "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><p>인증이 끝났습니다.</p></body></html>"));

        // The page's answers (EncodeData, name, birthdate yyyyMMdd, gender 1 male / 0 female,
        // mobileno), forwarded by the app. Answered once per check.
        server.anon("POST", "/api/nice_auth/update_result/", request -> {
            Store.IdentityCheck check = store.identityChecks.get(request.param("EncodeData", ""));
            if (check == null || check.refusal >= 0) {
                return TulipServer.Response.status(1, "unknown identity check");
            }
            String name = request.param("name", "").trim();
            String birthDate = request.param("birthdate", "");
            String gender = request.param("gender", "");
            String phone = Store.localPhone(request.param("mobileno"));
            JsonObject rules = Store.seed("signup");
            if (name.isEmpty() || !birthDate.matches("\\d{8}") || !gender.matches("[01]") || phone == null) {
                check.refusal = AUTH_INCOMPLETE;
            } else {
                check.name = name;
                check.birthDay = birthDate.substring(0, 4) + "-" + birthDate.substring(4, 6) + "-" + birthDate.substring(6);
                // the app's genderInteger: 0 male, 1 female
                check.genderInteger = gender.equals("1") ? 0 : 1;
                check.phoneNumber = phone;
                int age = Store.age(check.birthDay);
                if (store.userByPhone(phone) != null) {
                    check.refusal = ALREADY_JOINED;
                } else if (store.inRejoinLimit(phone)) {
                    check.refusal = REJOIN_LIMIT;
                } else if (age < rules.get("minAge").getAsInt() || age > rules.get("maxAge").getAsInt()) {
                    check.refusal = AGE_OUT_OF_RANGE;
                } else {
                    check.refusal = PASSED;
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("status", 0);
            answer.addProperty("refusal_condition", check.refusal);
            return TulipServer.Response.json(answer);
        });
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
