/*
 * Wraps the app's HTTP calls to its backend behind one shared loopj AsyncHttpClient. Each public
 * method picks a path, fills form or query parameters, and passes them to a small set of verb
 * helpers. Those helpers prefix the base URL chosen from the TULIP build flags and queue the
 * request. Replies arrive later on JsonHttpResponseHandler callbacks: some methods pass the
 * caller's handler straight through, while others map the JSON with Gson or by hand into app types
 * and report through ResultCallback.onSuccess or onFail. Shared state is the static client with
 * its headers, the persistent cookie store, and the user fields several login replies write into
 * AppPreferences.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.AlbumPhoto;
import com.alsarel.tulip.Type.AlbumPhotos;
import com.alsarel.tulip.Type.AuthResponse;
import com.alsarel.tulip.Type.CheckBalance;
import com.alsarel.tulip.Type.CheckIn;
import com.alsarel.tulip.Type.CheckProfileStatus;
import com.alsarel.tulip.Type.Essay;
import com.alsarel.tulip.Type.FAQ2Article;
import com.alsarel.tulip.Type.FAQ2Articles;
import com.alsarel.tulip.Type.FAQ2Problem;
import com.alsarel.tulip.Type.FAQ2Solution;
import com.alsarel.tulip.Type.FAQ2Tag;
import com.alsarel.tulip.Type.FAQ2Tags;
import com.alsarel.tulip.Type.FAQGroup;
import com.alsarel.tulip.Type.FAQGroups;
import com.alsarel.tulip.Type.Invitation;
import com.alsarel.tulip.Type.InvitationList;
import com.alsarel.tulip.Type.InviteList;
import com.alsarel.tulip.Type.InviteListItem;
import com.alsarel.tulip.Type.JsonWebToken;
import com.alsarel.tulip.Type.Manner;
import com.alsarel.tulip.Type.MannerComment;
import com.alsarel.tulip.Type.MannerComments;
import com.alsarel.tulip.Type.MatchHistories;
import com.alsarel.tulip.Type.MatchHistory;
import com.alsarel.tulip.Type.MatchHistoryValue;
import com.alsarel.tulip.Type.MatchHistoryValues;
import com.alsarel.tulip.Type.Message;
import com.alsarel.tulip.Type.Messages;
import com.alsarel.tulip.Type.MultipleChoiceAnswer;
import com.alsarel.tulip.Type.MultipleChoiceAnswers;
import com.alsarel.tulip.Type.Notice;
import com.alsarel.tulip.Type.Notices;
import com.alsarel.tulip.Type.Notification;
import com.alsarel.tulip.Type.NotificationSetting;
import com.alsarel.tulip.Type.Notifications;
import com.alsarel.tulip.Type.PhoneFilter;
import com.alsarel.tulip.Type.PhoneFilters;
import com.alsarel.tulip.Type.Photo;
import com.alsarel.tulip.Type.Profile;
import com.alsarel.tulip.Type.ProfileOption;
import com.alsarel.tulip.Type.ProfileOptions;
import com.alsarel.tulip.Type.PromotionCode;
import com.alsarel.tulip.Type.PromotionCodes;
import com.alsarel.tulip.Type.QuestionGroup;
import com.alsarel.tulip.Type.QuestionGroups;
import com.alsarel.tulip.Type.Report;
import com.alsarel.tulip.Type.Room;
import com.alsarel.tulip.Type.Rooms;
import com.alsarel.tulip.Type.SearchHistory;
import com.alsarel.tulip.Type.SearchHistoryValue;
import com.alsarel.tulip.Type.SearchHistoryValues;
import com.alsarel.tulip.Type.SearchSetting;
import com.alsarel.tulip.Type.SelfieParameters;
import com.alsarel.tulip.Type.TempInfo;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipErrorResponse;
import com.alsarel.tulip.Type.TulipResponse;
import com.alsarel.tulip.Type.TulipUser;
import com.alsarel.tulip.Type.UserFilter;
import com.alsarel.tulip.Type.UserFilterValue;
import com.alsarel.tulip.Type.UserFilterValues;
import com.alsarel.tulip.Type.UserFilters;
import com.alsarel.tulip.Type.UserMultipleAnswer;
import com.alsarel.tulip.Type.UserMultipleAnswers;
import com.alsarel.tulip.Type.UserProfileValue;
import com.alsarel.tulip.Type.UserProfileValues;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import cz.msebera.android.httpclient.cookie.Cookie;

import cz.msebera.android.httpclient.entity.AbstractHttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.reflect.TypeToken;

/**
 * Instances hold no request state of their own besides photoStep, and all of them send through the
 * one static client. Constructing another TulipApi rebuilds that client, its headers and its
 * cookie store for every existing instance as well, not just the new one.
 */
public class TulipApi {

  /**
   * Static and assigned only in the constructor, so the client built by the most recent
   * construction, with the headers it had then, serves every instance. Instance methods can only
   * run after a constructor, so the field is always set when they use it.
   */
  private static AsyncHttpClient client;

  /**
   * The order of steps matters. Cookies are migrated to the current host before the client exists.
   * refreshCsrfCookie runs last, so a csrftoken that was just moved is already in the x-csrftoken
   * header when the first request goes out.
   */
  public TulipApi() {

    // migrate session cookies to the current host
    migrateCookies();
    // The anonymous subclass only overrides how each request is created; everything else is the
    // library's default AsyncHttpClient behaviour.
    client = new AsyncHttpClient() {
      // Each request gets its own context over the shared one: in the shared one a parallel
      // request's released connection stood in for this one's ("Connection has been shut down").
      @Override
      protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient httpClient, HttpContext context,
              HttpUriRequest request, String contentType, ResponseHandlerInterface handler, Context ctx) {
        return super.newAsyncHttpRequest(httpClient, new BasicHttpContext(context), request, contentType, handler, ctx);
      }
    };
    // The fixed prefix and TulipUtils.getDeviceInfo() are joined directly, with no separator added
    // here, so any spacing must come from getDeviceInfo itself.
    client.setUserAgent("android 1.0.111" + TulipUtils.getDeviceInfo());
    // The stored long-lived token is read once, when the client is built. appLogin re-adds this
    // header after it stores a new token. login, signup, updateBasicInfo and resetPasswordAndLogin
    // store user fields but leave this header as it was.
    client.addHeader("Authorization", "Petal " + AppPreferences.getFbLongAccessToken());
    // Sent as DID on every request; the value is whatever Build.SERIAL returns at the moment the
    // client is built.
    client.addHeader("DID", Build.SERIAL);
    client.addHeader("tulip_application", "android");
    // The same literal 21 is also posted as version_code by checkIn, completeAccountJoin and
    // completeJoin, so changing the version means changing it in all four places.
    client.addHeader("Tulip-Version-Code", String.valueOf(21));
    // The store keeps cookies across launches. refreshCsrfCookie, isSessionCookieSet and
    // migrateCookies each open their own PersistentCookieStore on the same app context to read
    // these cookies.
    client.setCookieStore(new PersistentCookieStore(TULIP.getAppContext()));
    // REFERER is the same base URL that buildUrl prefixes to every path, so it follows the build
    // flags as well.
    client.addHeader("REFERER", baseUrl());
    // 30000 milliseconds, i.e. a 30 second limit the library applies to both connecting and
    // waiting for the response.
    client.setTimeout(30000);
    refreshCsrfCookie();
  }

  /**
   * Copies current CSRF cookie to the Http client
   */
  private void refreshCsrfCookie() {
    // Opens the persistent store anew on each call, so a csrftoken set by the previous response is
    // picked up before the next POST, PUT or DELETE. Only cookies whose domain equals host()
    // count. If none matches, the header keeps whatever value it had before, possibly none.
    PersistentCookieStore cookieStore = new PersistentCookieStore(TULIP.getAppContext());
    List<Cookie> cookies = cookieStore.getCookies();
    for (Cookie cookie: cookies) {
      if (cookie.getDomain().contentEquals(host()) && cookie.getName().contentEquals("csrftoken")) {
        // addHeader stores headers by name, so each call replaces the earlier x-csrftoken value.
        client.addHeader("x-csrftoken", cookie.getValue());
      }
    }
  }

  /**
   * requestPath is appended verbatim and the base URL has no trailing slash, so every path needs
   * its own leading slash. For example, "/api/notices/" gives the base URL followed by
   * "/api/notices/", but "api/notices/" would run straight into the host name.
   */
  private static String buildUrl(String requestPath) {
    return baseUrl() + requestPath;
  }

  /**
   * With debug mode off, the first URL is returned whatever isReleaseMode says. Only when debug
   * mode is on does isReleaseMode choose between the second URL and Constants.localServerUrl.
   * Trace: debug false with release true still yields the first branch.
   */
  private static String baseUrl() {
    if (TULIP.isDebugMode() == false) {
      return "https://api.example";
    } else if (TULIP.isReleaseMode() == true) {
      return "http://192.168.50.148:9000";
    }
    return Constants.localServerUrl;
  }

  /**
   * A GET of the site root whose outcome is only logged, with no callback. Any cookies the reply
   * sets are kept by the client's persistent store. isSessionCookieSet calls this when it finds no
   * sessionid cookie.
   */
  private void pingRoot() {
    String requestPath = "/";

    this.get(requestPath, new TextHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.e("get_root", "root_error");
      }
      @Override
      public void onSuccess(int statusCode, Header[] headers, String responseString) {
        Log.d("get_root", "success");
      }
    });
  }

  /**
   * Must mirror the branch order of baseUrl(), or refreshCsrfCookie, isSessionCookieSet and
   * migrateCookies look under the wrong domain. The third host is the one in
   * Constants.localServerUrl.
   */
  private static String host() {
    if (TULIP.isDebugMode() == false) {
      return "api.example";
    } else if (TULIP.isReleaseMode() == true) {
      return "192.168.50.148";
    }
    return Constants.localServerHost;
  }

  /**
   * Shared by both branches of checkIn, so the check-in is posted only once params hold an
   * fcm_token. A JSON object reply is mapped whole onto CheckIn by Gson and passed to onSuccess.
   */
  private void postCheckIn(RequestParams params, final ResultCallback callback) {
    String requestPath = "/api/check_in/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      // The library calls this overload when an error body, or even a 2xx body, cannot be parsed
      // as JSON. The HTTP status is copied into TulipErrorResponse.code, so a 500 reply yields
      // code 500.
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        TulipErrorResponse errorResponse = new TulipErrorResponse();
        errorResponse.code = statusCode;
        callback.onFail(errorResponse);
      }
      // A failure with no body at all arrives here with errorResponse null. In that case
      // statusCode is 0 when no response was received, and that 0 becomes the code.
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        TulipErrorResponse respo = new TulipErrorResponse();
        respo.code = statusCode;
        callback.onFail(respo);
      }
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        CheckIn checkInResponse = gson.fromJson(objResponse.toString(), CheckIn.class);
        callback.onSuccess(checkInResponse);
      }
    });
  }

  /**
   * Builds the articles by hand rather than with Gson. A JSONException anywhere, for example one
   * article lacking "alias", discards the whole list and returns null, which getFaqArticles turns
   * into onFail(null).
   */
  private FAQ2Articles parseFaqArticles(JSONObject objResponse) {
    try {
      FAQ2Articles articles = new FAQ2Articles();
      JSONArray array = objResponse.getJSONArray("articles");
      for (int i = 0; i < array.length(); i++) {
        JSONObject obj = array.getJSONObject(i);
        FAQ2Article article = new FAQ2Article(
                obj.getInt("id"),
                obj.getString("title"),
                obj.getString("alias"),
                obj.getInt("significance"),
                obj.getString("content")
        );
        // The article is added to the list before its tags are read. parseFaqTags catches its own
        // exceptions, so a bad tag array can never drop an article that has already parsed.
        articles.items.add(article);

        // Reads the "tags" array nested inside this article. When that array is missing or
        // malformed the result is null, and the article keeps whatever tags value its constructor
        // set.
        FAQ2Tags tags = this.parseFaqTags(obj);
        if (tags != null) {
          article.tags = tags.items;
        }
      }

      return articles;
    } catch (JSONException e) {
      return null;
    }
  }

  /**
   * A recursion budget of 1 parses the root problem and its direct children only. Deeper levels
   * present in the JSON are not read.
   */
  private FAQ2Problem parseFaqProblem(
          JSONObject objResponse
  ) {
    return this.parseFaqProblemTree(objResponse, 1);
  }

  /**
   * depth here is the remaining recursion budget, not the "depth" field read from the JSON. The
   * method returns null when any of the six root fields is missing or has the wrong type.
   */
  private FAQ2Problem parseFaqProblemTree(
          JSONObject objResponse,
          int depth
  ) {
    FAQ2Problem problem;

    try {
        problem = new FAQ2Problem(
                objResponse.getInt("id"),
                objResponse.getString("title"),
                objResponse.getString("solution_keyword"),
                objResponse.getInt("parent_id"),
                objResponse.getBoolean("is_leaf"),
                objResponse.getInt("depth")
        );
    } catch (JSONException e) {
        return null;
    }

    // Trace with budget 1: the root reads its children with budget 0, and each child skips this
    // block, so recursion stops after one level. With budget 0 the problem is returned with an
    // empty children list.
    if (depth > 0) {
      try {
        // A missing "children" array throws here and is swallowed, leaving the list empty. An
        // error partway through keeps the children added so far. A child lacking a required field
        // comes back null and is added to the list as null.
        JSONArray array = objResponse.getJSONArray("children");
        for (int i = 0; i < array.length(); i++) {
          JSONObject childObj = array.getJSONObject(i);
          problem.children.add(
                  this.parseFaqProblemTree(childObj, depth - 1)
          );
        }
      } catch (JSONException e) {
      }
    }

    return problem;
  }

  /**
   * Serves two callers: the top-level tag list in getFaqTags, and each article's "tags" array in
   * parseFaqArticles. Any JSONException, including a missing "tags" key, yields null rather than a
   * partial list.
   */
  private FAQ2Tags parseFaqTags(JSONObject objResponse) {
    try {
      FAQ2Tags tags = new FAQ2Tags();
      JSONArray array = objResponse.getJSONArray("tags");
      for (int i = 0; i < array.length(); i++) {
        JSONObject obj = array.getJSONObject(i);
        FAQ2Tag tag = new FAQ2Tag(
                obj.getInt("id"),
                obj.getString("name"),
                obj.getInt("significance")
        );
        tags.items.add(tag);
      }
      return tags;
    } catch (JSONException e) {
      return null;
    }
  }


  // Public methods

  public void deleteRequest(String requestPath, ResponseHandlerInterface apiCallback) {
    // Refreshes the CSRF header first, as every state-changing helper does. An exception thrown
    // while the request is being queued is swallowed, and the handler then never fires. Errors
    // after queueing arrive through the handler as usual.
    try {
      refreshCsrfCookie();
      client.delete(buildUrl(requestPath), apiCallback);
    } catch (Exception ex) {
    }
  }

  /**
   * GET requests do not refresh the CSRF header and go out with whatever x-csrftoken was last set.
   * A queueing exception is swallowed silently.
   */
  public void get(String requestPath, ResponseHandlerInterface apiCallback) {
    try {
      client.get(buildUrl(requestPath), apiCallback);
    } catch (Exception ex) {
    }
  }

  /**
   * Returns a fresh, empty RequestParams on every call, so nothing carries over from one request
   * to the next.
   */
  public RequestParams newParams() {
    return new RequestParams();
  }

  /**
   * params become the query string of the GET. getJobOnlyList passes null, which the library
   * treats as no parameters, so the bare URL is requested.
   */
  public void getForm(String requestPath, RequestParams params, ResponseHandlerInterface apiCallback) {
    try {
      client.get(buildUrl(requestPath), params, apiCallback);
    } catch (Exception ex) {
    }
  }

  /**
   * params are sent as the request body. The library switches to a multipart body when a File was
   * put into them, as the photo upload methods do.
   */
  public void postForm(String requestPath, RequestParams params, ResponseHandlerInterface apiCallback) {
    try {
      refreshCsrfCookie();
      client.post(buildUrl(requestPath), params, apiCallback);
    } catch (Exception ex) {
      Log.d("EE", "dd");
    }
  }

  /**
   * For endpoints that take no body. It still refreshes the CSRF header before posting.
   */
  public void postWithoutParams(String requestPath, ResponseHandlerInterface apiCallback) {
    try {
      refreshCsrfCookie();
      client.post(buildUrl(requestPath), apiCallback);
    } catch (Exception ex) {
    }
  }

  /**
   * Same as postForm but sent with PUT. It is used mainly for updates addressed by an id at the
   * end of the path.
   */
  public void putForm(String requestPath, RequestParams params, ResponseHandlerInterface apiCallback) {
    try {
      refreshCsrfCookie();
      client.put(buildUrl(requestPath), params, apiCallback);
    } catch (Exception ex) {
    }
  }

  // APIs

  public void answerMultipleChoice(int multipleChoiceAnswerId, final ResultCallback callback) {
    // Relations are sent as server paths, not bare ids. user is the joined "/api/users/" path for
    // the stored user id, and answer is the joined path for multipleChoiceAnswerId.
    RequestParams params = this.newParams();
    String userStr = TulipUtils.joinPath("/api/users/", String.valueOf(AppPreferences.getUserMe()));
    params.put("user", userStr);
    String answerStr = TulipUtils.joinPath("/api/multiple_choice_answers/", String.valueOf(multipleChoiceAnswerId));
    params.put("answer", answerStr);

    String requestPath = "/api/user_multiple_answers/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // Both failure overloads report onFail(null), so the caller gets neither a status code nor
        // an error body.
        callback.onFail(null);
      }
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
          // Built by hand: only id and user are read directly from the reply. The reply's answer
          // field is a URL, and only its numeric id is recovered, from the last path segment, so a
          // URL ending in segment 42 gives answer.id 42. The other MultipleChoiceAnswer fields
          // stay at their defaults.
          UserMultipleAnswer userMultipleAnswer = new UserMultipleAnswer();
          userMultipleAnswer.id = response.getInt("id");
          userMultipleAnswer.user = response.getString("user");

          userMultipleAnswer.answer = new MultipleChoiceAnswer();
          String multipleChoiceAnswerUrl = response.getString("answer");
          userMultipleAnswer.answer.id = Integer.parseInt(TulipUtils.getLastPathSegment(multipleChoiceAnswerUrl));

          callback.onSuccess(userMultipleAnswer);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Sends every answer in one request using indexed keys. For answerIds [7, 9] the body holds
   * [0]user, [0]answer for 7, [1]user and [1]answer for 9, with both user entries being the stored
   * user's path. An empty list sends an empty body, and the caller's handler gets the raw reply.
   */
  public void postMultipleAnswers(ArrayList<Integer> answerIds, JsonHttpResponseHandler callback) {
    RequestParams params = this.newParams();
    for (int i = 0; i < answerIds.size(); i++) {
      params.put(String.format("[%d]%s", i, "user"), TulipUtils.joinPath("/api/users/", String.valueOf(AppPreferences.getUserMe())));
      params.put(String.format("[%d]%s", i, "answer"),
              TulipUtils.joinPath("/api/multiple_choice_answers/", String.valueOf(answerIds.get(i))));
    }

    String requestPath = "/api/user_multiple_answers_list/";
    this.postForm(requestPath, params, callback);
  }

  /**
   * Exchanges the stored Firebase messaging token and an access token for a session. The
   * long-lived access token is used when it is non-empty; otherwise the short-lived one is sent.
   * is_login selects login_type "login" or "join".
   */
  public void appLogin(boolean is_login, final ResultCallback callback) {
    RequestParams params = this.newParams();
    if (!TextUtils.isEmpty(AppPreferences.getFbLongAccessToken())) {
      params.put("access_token", AppPreferences.getFbLongAccessToken());
    } else {
      params.put("access_token", AppPreferences.getFbAccessToken());
    }

    // "token" is always present in the body. When no registration token is stored, it is sent as
    // an empty string rather than omitted.
    if (AppPreferences.hasGcmRegistrationToken()) {
      params.put("token", AppPreferences.getGcmRegistrationToken());
    } else {
      params.put("token", "");
    }
    params.put("device_type", "android");

    if (is_login) {
      params.put("login_type", "login");
    } else {
      params.put("login_type", "join");
    }

    String requestPath = "/api/app_login/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.d("error", String.valueOf(responseString));

        callback.onFail(null);
      }
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        if (errorResponse != null) {
          Log.d("error", errorResponse.toString());
        }
        callback.onFail(null);
      }
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
          // A 2xx reply can still carry a non-zero status field, and only status 0 counts as
          // signed in.
          if (response.getInt("status") == 0) {
            Gson gson = new Gson();
            TulipUser tulipUser = gson.fromJson(response.toString(), TulipUser.class);
            // The returned token and user fields are stored before the callback runs, so code
            // reached from onSuccess already reads the new values from AppPreferences.
            AppPreferences.setFbLongAccessToken(tulipUser.access_token);
            AppPreferences.setUserMe(tulipUser.id);
            AppPreferences.setUserNick(tulipUser.name);
            AppPreferences.setUserVerified(tulipUser.verified);
            AppPreferences.setUserGender(tulipUser.genderInteger);
            FirebaseMessaging gcmPubSub = FirebaseMessaging.getInstance();
            // The topic name is the stored verified value turned into text, read back just after
            // being written. putUser later moves this subscription when that value changes.
            gcmPubSub.subscribeToTopic(String.valueOf(AppPreferences.getUserVerified()));

            // the shared client keeps sending the new access token
            client.addHeader("Authorization", "Petal " + AppPreferences.getFbLongAccessToken());

            callback.onSuccess(tulipUser);
            Log.d("json", "object");
          } else {
            // A refusal is delivered through onSuccess, not onFail, as a TulipErrorResponse with
            // code set from status and detail from error_text, so status 3 gives code 3. Callers
            // must check the result's type. This route reads error_text, whereas login, signup and
            // the other login-style methods read detail.
            TulipErrorResponse errorResponse = new TulipErrorResponse();
            errorResponse.code = response.getInt("status");
            errorResponse.detail = response.getString("error_text");

            callback.onSuccess(errorResponse);
          }
        } catch (JSONException e) {
          // A reply lacking status, or a refusal lacking error_text, ends here with the trace
          // printed and neither callback method called.
          e.printStackTrace();
        }
      }
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        Gson gson = new Gson();
        TulipUser tulipUser = gson.fromJson(response.toString(), TulipUser.class);
        callback.onSuccess(tulipUser);
        Log.d("json", "array");
      }
    });
  }

  /**
   * A plain GET, so it neither refreshes the CSRF header nor clears any stored cookies or
   * AppPreferences values here; the caller's handler sees the raw reply.
   */
  public void appLogout(JsonHttpResponseHandler callback) {
    String requestPath = "/api/app_logout/";
    this.get(requestPath, callback);
  }

  /**
   * Sends an empty PUT to the quit path joined with the stored user id. The reply's status decides
   * the outcome: 0 calls onSuccess(null), and any other value calls onFail(null).
   */
  public void quitAccount(final ResultCallback callback) {
    RequestParams params = this.newParams();

    String requestPath = TulipUtils.joinPath("/api/quit_tulip/", String.valueOf(AppPreferences.getUserMe()));
    this.putForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        if (TulipUtils.getJsonInt(objResponse, "status") == 0) {
          callback.onSuccess(null);
        } else {
          callback.onFail(null);
        }
      }
    });
  }

  /**
   * The caller builds params; this method forwards them unchanged and returns the raw reply to the
   * handler.
   */
  public void cancelEmailAuth(RequestParams params, JsonHttpResponseHandler callback) {
    String requestPath = "/api/accounts/email_auth_cancel/";
    this.postForm(requestPath, params, callback);
  }

  /**
   * authType 0 selects the university route and 1 the work route. Any other value sends nothing,
   * so the handler never runs. The other email-auth methods that take authType use the same 0/1
   * mapping.
   */
  public void cancelEmailAuthByType(int authType, RequestParams params, JsonHttpResponseHandler callback) {
    String requestPath;
    if (authType == 0) {
      requestPath = "/api/email_auth/univ_auth_cancel/";
      this.postForm(requestPath, params, callback);
    } else if (authType == 1) {
      requestPath = "/api/email_auth/work_auth_cancel/";
      this.postForm(requestPath, params, callback);
    }
  }

  /**
   * The room id travels twice: as the last path segment and as room_id in the body.
   * putCloseRoomRequest, putRoomRequest and superAcceptRoom build their requests the same way.
   */
  public void cancelRoom(String roomId, JsonHttpResponseHandler callback) {
    RequestParams params = this.newParams();
    params.put("room_id", roomId);

    String requestPath = TulipUtils.joinPath("/api/cancel_room/", roomId);
    this.putForm(requestPath, params, callback);
  }

  /**
   * RequestParams.put with a File throws FileNotFoundException when the file does not exist. The
   * method then returns before any request is made, so the caller's handler is never called.
   */
  public void checkAuthPhoto(File smallAuthImage, JsonHttpResponseHandler callback) {
    RequestParams params = this.newParams();
    try {
      params.put("small_photo", smallAuthImage);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return;
    }

    String requestPath = "/api/accounts/check_auth_photo/";
    this.postForm(requestPath, params, callback);
  }

  /**
   * A POST with no body; the handler receives the raw reply.
   */
  public void resetAuthPhoto(JsonHttpResponseHandler callback) {
    String requestPath = "/api/accounts/reset_auth_photo/";
    this.postWithoutParams(requestPath, callback);
  }

  /**
   * The parsed CheckBalance is saved with AppPreferences.saveCheckBalance before the callback, so
   * the cached copy is already current when onSuccess runs. An array body has no override here and
   * reaches no callback.
   */
  public void checkBalance(final ResultCallback callback) {
    String requestPath = "/api/accounts/check_balance/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        CheckBalance checkBalanceItem = gson.fromJson(objResponse.toString(), CheckBalance.class);
        AppPreferences.saveCheckBalance(checkBalanceItem);
        callback.onSuccess(checkBalanceItem);
      }
    });
  }

  /**
   * A GET with name as its only query parameter; the library URL-encodes it, and the caller's
   * handler interprets the raw reply.
   */
  public void checkDuplicate(String name, JsonHttpResponseHandler callback) {
    RequestParams params = this.newParams();
    params.put("name", name);

    String requestPath = "/api/action/is_duplicate/";

    this.getForm(requestPath, params, callback);
  }

  /**
   * Same shape as checkDuplicate, against a different action path.
   */
  public void checkEucKr(String name, JsonHttpResponseHandler callback) {
    RequestParams params = this.newParams();
    params.put("name", name);

    String requestPath = "/api/action/check_euc_kr/";
    this.getForm(requestPath, params, callback);
  }

  /**
   * Check-in always carries an fcm_token. When one is stored, the check-in is posted straight
   * away. Otherwise the token is fetched from Firebase first and posting happens in the completion
   * listener, so the callback can run well after this method has returned.
   */
  public void checkIn(final ResultCallback callback) {
    final RequestParams params = this.newParams();
    params.put("device_type", "android");
    // Matches the literal 21 in the Tulip-Version-Code header the constructor sets.
    params.put("version_code", 21);
    // aid is added only when an advertising id is stored, so the server sees the key missing
    // rather than empty.
    if (AppPreferences.hasAdId()) {
      params.put("aid", AppPreferences.getAdId());
    }

    if (AppPreferences.hasGcmRegistrationToken()) {
      params.put("fcm_token", AppPreferences.getGcmRegistrationToken());
      this.postCheckIn(params, callback);
    } else {
      FirebaseMessaging.getInstance().getToken()
              .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                  // On a failed token fetch only a warning is logged. No check-in is posted and
                  // neither callback method runs.
                  if (!task.isSuccessful()) {
                    Log.w("firebase", "Fetching FCM registration token failed", task.getException());
                    return;
                  }

                  // Get new FCM registration token
                  String token = task.getResult();
                  // The token is saved before posting, so the next checkIn takes the direct branch
                  // without another fetch.
                  AppPreferences.setGcmRegistrationToken(token);
                  params.put("fcm_token", token);
                  // TulipApi.this is needed because a bare this inside the listener would refer to
                  // the listener itself.
                  TulipApi.this.postCheckIn(params, callback);
                }
              });
    }
  }

  /**
   * A read-only GET with history_id as a query parameter; the raw reply goes to the caller's
   * handler.
   */
  public void checkPairSelected(
          String historyId,
          JsonHttpResponseHandler callback
  ) {
    RequestParams params = this.newParams();
    params.put("history_id", historyId);

    String requestPath = "/api/action/is_pair_selected/";
    this.getForm(requestPath, params, callback);
  }

  /**
   * The status is cached in preferences before the callback.
   */
  public void checkProfileStatus(
          final ResultCallback callback
  ) {
    String requestPath = "/api/accounts/check_profile_status/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        // The whole JSON object is mapped onto CheckProfileStatus by Gson; fields it does not
        // declare are ignored.
        Gson gson = new Gson();
        CheckProfileStatus checkProfileStatusItem = gson.fromJson(objResponse.toString(), CheckProfileStatus.class);
        AppPreferences.saveCheckProfileStatus(checkProfileStatusItem);
        callback.onSuccess(checkProfileStatusItem);
      }
    });
  }

  /**
   * The shape of the reply decides the result type. An object yields one PromotionCode, and an
   * array yields a PromotionCodes wrapping the list, so callers of onSuccess must handle both.
   */
  public void checkPromotionCode(
          String promotionCode,
          final ResultCallback callback
  ) {
    RequestParams params = this.newParams();
    params.put("code", promotionCode);

    String requestPath = "/api/promotion_code/";
    this.getForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        PromotionCode promotionCodeItem = gson.fromJson(objResponse.toString(), PromotionCode.class);
        callback.onSuccess(promotionCodeItem);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        PromotionCodes promotionCodes = new PromotionCodes();
        // The anonymous TypeToken subclass keeps the List<PromotionCode> element type that erasure
        // would otherwise lose, so Gson builds PromotionCode objects instead of generic maps. The
        // other list replies in this class use the same idiom.
        promotionCodes.promotionCodes = new Gson().fromJson(
                response.toString(),
                new TypeToken<List<PromotionCode>>() {}.getType()
        );
        callback.onSuccess(promotionCodes);
      }
    });
  }

  /**
   * Only updates AppPreferences: a status-0 reply stores is_prompt_candidate. There are no failure
   * overrides and no caller callback, so errors go only to the library's default handling.
   */
  public void checkPromptStatus(int promptCode) {
    RequestParams params = this.newParams();
    params.put("id", promptCode);

    String requestPath = "/api/prompt/get_status/";
    this.getForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
          if (response.getInt("status") == 0) {
            AppPreferences.setPromptCandidate(response.getBoolean("is_prompt_candidate"));
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  private int photoStep;

  /**
   * The step the photo screens start from; EditProfileActivity sets it before it opens the selfie
   * screen.
   */
  public void setPhotoStep(int photoStep) {
    this.photoStep = photoStep;
  }

  /**
   * Reports a status code only when it is above AppPreferences.getMinStatusCode(). For example,
   * with a minimum of 3, code 3 sends nothing and code 4 is posted. The empty handlers then
   * discard both success and failure.
   */
  public void checkUserStatus(int statusCode) {
    if (statusCode <= AppPreferences.getMinStatusCode()) {
      return;
    }
    RequestParams params = this.newParams();
    params.put("code", statusCode);

    String requestPath = "/api/accounts/check_user_status/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
      }
    });
  }

  /**
   * Posts version_code 21 to the accounts route and maps a JSON object reply to TulipUser. Unlike
   * the login methods, it writes nothing to AppPreferences.
   */
  public void completeAccountJoin(final ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("version_code", 21);

    String requestPath = "/api/accounts/complete_join/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        TulipUser tulipUser = gson.fromJson(objResponse.toString(), TulipUser.class);
        callback.onSuccess(tulipUser);
      }
    });
  }

  /**
   * Same request body and reply mapping as completeAccountJoin, but on the route without the
   * accounts segment.
   */
  public void completeJoin(
          final ResultCallback callback
  ) {
    RequestParams params = this.newParams();
    params.put("version_code", 21);

    String requestPath = "/api/complete_join/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              String responseString,
              Throwable throwable
      ) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONObject errorResponse
      ) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(
              int statusCode,
              Header[] headers,
              JSONObject objResponse
      ) {
        Gson gson = new Gson();
        TulipUser tulipUser = gson.fromJson(objResponse.toString(), TulipUser.class);
        callback.onSuccess(tulipUser);
      }
    });
  }

  /**
   * Forwards caller-built params to the confirmation route and returns the raw reply.
   */
  public void confirmEmailAuth(RequestParams params, JsonHttpResponseHandler callback) {
    String requestPath = "/api/accounts/email_auth_confirm/";
    this.postForm(requestPath, params, callback);
  }

  /**
   * Sends the purchase and signature strings exactly as given; this method does no checking of its
   * own before posting.
   */
  public void consumeAndroidPurchase(String purchase, String signature, JsonHttpResponseHandler callback) {
    RequestParams params = this.newParams();
    params.put("purchase", purchase);
    params.put("signature", signature);

    String requestPath = "/api/consume_android_purchase/";
    this.postForm(requestPath, params, callback);
  }

  /**
   * Posts fixed location_code and prompt_step values with an empty handler, so the reply is
   * ignored. The analytics event is tracked as soon as the request is queued, not after it
   * completes.
   */
  public void createPromptHistory() {
    RequestParams params = this.newParams();
    params.put("location_code", 2);
    params.put("prompt_step", 2);

    String requestPath = "/api/prompt/create_history/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler());
    TulipAmpli.track("common: show prompt view");
  }

  /**
   * deleteAlbumPhoto and reportAlbumPhoto send the same photo_id body and differ only in their
   * route.
   */
  public void deleteAlbumPhoto(String photoStr, JsonHttpResponseHandler callback) {
    RequestParams params = this.newParams();
    params.put("photo_id", photoStr);
    String requestPath = "/api/accounts/delete_album_photo/";
    this.postForm(requestPath, params, callback);
  }

  public void reportAlbumPhoto(String photoStr, JsonHttpResponseHandler callback) {
    RequestParams params = this.newParams();
    params.put("photo_id", photoStr);
    String requestPath = "/api/accounts/report_album_photo/";
    this.postForm(requestPath, params, callback);
  }

  /**
   * Marks the comment deleted with a PUT rather than an HTTP DELETE. String.valueOf(true) sends
   * the text "true". The updated comment in the reply is mapped and passed on.
   */
  public void deleteMannerComment(String mannerCommentId, final ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("deleted", String.valueOf(true));

    String requestPath = TulipUtils.joinPath("/api/user_manner_comment/", mannerCommentId);
    this.putForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        MannerComment mannerComments = gson.fromJson(objResponse.toString(), MannerComment.class);
        callback.onSuccess(mannerComments);
      }
    });
  }

  /**
   * Caller-built params are forwarded to the email auth request route unchanged.
   */
  public void emailAuthRequest(
          RequestParams params,
          JsonHttpResponseHandler callback
  ) {
    String requestPath = "/api/accounts/email_auth_request/";
    this.postForm(requestPath, params, callback);
  }

  /**
   * A GET whose query parameters come ready-made from the caller.
   */
  public void getMatchAuthList(
          RequestParams params,
          JsonHttpResponseHandler callback
  ) {
    String requestPath = "/api/email_auth/match_auth_list/";
    this.getForm(requestPath, params, callback);
  }

  /**
   * An empty accountId leaves out the match parameter entirely. accountId must not be null,
   * because length() is called on it.
   */
  public void getAlbumPhotoList(String accountId, final ResultCallback callback) {
    RequestParams params = this.newParams();
    if (accountId.length() > 0) {
      params.put("match", accountId);
    }
    String requestPath = "/api/accounts/get_album_photo_list/";
    this.getForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        try {
          // The list sits under album_photo_list inside an object reply. A missing key is caught
          // below and reported as onFail(null).
          JSONArray albumPhotoJsonArray = objResponse.getJSONArray("album_photo_list");
          AlbumPhotos albumPhotos = new AlbumPhotos();
          albumPhotos.albumPhotos = new Gson().fromJson(
                  albumPhotoJsonArray.toString(),
                  new TypeToken<List<AlbumPhoto>>() {}.getType()
          );
          callback.onSuccess(albumPhotos);
        } catch (JSONException e) {
          e.printStackTrace();
          callback.onFail(null);
        }
      }
    });
  }

  /**
   * The path spelling must match the server route exactly.
   */
  public void getAlbumSelfieParameters(final ResultCallback callback) {
    String requestPath = "/api/accounts/select_album_paramters/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        // The JSON object is mapped onto SelfieParameters, the same type getSelfieParameters
        // returns from its own route.
        Gson gson = new Gson();
        SelfieParameters selfieParameters = gson.fromJson(objResponse.toString(), SelfieParameters.class);
        callback.onSuccess(selfieParameters);
      }
    });
  }

  /**
   * Same mapping as getAlbumSelfieParameters, read from the route that serves Android.
   */
  public void getSelfieParameters(final ResultCallback callback) {
    String requestPath = "/api/accounts/selfie_paramters_android/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        SelfieParameters selfieParameters = gson.fromJson(objResponse.toString(), SelfieParameters.class);
        callback.onSuccess(selfieParameters);
      }
    });
  }

  /**
   * A raw GET; the caller's handler parses the reply.
   */
  public void getAppInfo(JsonHttpResponseHandler callback) {
    String requestPath = "/api/accounts/app_info/";
    this.get(requestPath, callback);
  }

  /**
   * authType 0 lists university entries and 1 lists work entries. Other values send nothing and
   * the handler never runs.
   */
  public void getEmailAuthList(int authType, JsonHttpResponseHandler callback) {
    String requestPath;
    if (authType == 0) {
      requestPath = "/api/email_auth/univ_auth_list/";
      this.get(requestPath, callback);
    } else if (authType == 1) {
      requestPath = "/api/email_auth/work_auth_list/";
      this.get(requestPath, callback);
    }
  }

  /**
   * Same 0/1 routing as getEmailAuthList, for the name lists.
   */
  public void getEmailAuthNameList(int authType, JsonHttpResponseHandler callback) {
    String requestPath;
    if (authType == 0) {
      requestPath = "/api/email_auth/univ_name_list/";
      this.get(requestPath, callback);
    } else if (authType == 1) {
      requestPath = "/api/email_auth/work_name_list/";
      this.get(requestPath, callback);
    }
  }

  public void getEmailAuthStatus(JsonHttpResponseHandler callback) {
    String requestPath = "/api/accounts/email_auth_status/";
    this.get(requestPath, callback);
  }

  public void getEmailAuthUniversityList(JsonHttpResponseHandler callback) {
    String requestPath = "/api/accounts/email_auth_university_list/";
    this.get(requestPath, callback);
  }

  /**
   * addEmailAuthUniversity and selectEmailAuthUniversity forward caller params by POST and do no
   * reply mapping here.
   */
  public void addEmailAuthUniversity(RequestParams params, JsonHttpResponseHandler callback) {
    String requestPath = "/api/accounts/add_email_auth_university/";
    this.postForm(requestPath, params, callback);
  }

  public void selectEmailAuthUniversity(RequestParams params, JsonHttpResponseHandler callback) {
    String requestPath = "/api/accounts/select_email_auth_university/";
    this.postForm(requestPath, params, callback);
  }

  /**
   * Sent through getForm, so the caller's params go into the query string of a GET.
   */
  public void getEssayComment(RequestParams params, JsonHttpResponseHandler callback) {
    String requestPath = "/api/connects/get_essay_comment/";
    this.getForm(requestPath, params, callback);
  }

  public void getEmojis(JsonHttpResponseHandler callback) {
    String requestPath = "/api/connects/get_exit_emojis/";
    this.get(requestPath, callback);
  }

  /**
   * with_tags=1 asks for tags inside each article, which parseFaqArticles reads. Success needs
   * both status 0 and a parse that returns non-null. Every other path, including a missing status
   * key, falls through to onFail(null).
   */
  public void getFaqArticles(ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("with_tags", 1);

    String requestPath = "/api/faq2/get_entire_articles/";
    this.getForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              String responseString,
              Throwable throwable
      ) {
        callback.onFail(null);
      }

      // The JSONArray failure overload is covered too, so an error body that is an array also
      // reaches onFail.
      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONArray errorResponse
      ) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONObject errorResponse
      ) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(
              int statusCode,
              Header[] headers,
              JSONObject objResponse
      ) {
        try {
          if (objResponse.getInt("status") == 0) {
            FAQ2Articles articles = parseFaqArticles(objResponse);
            if (articles != null) {
              callback.onSuccess(articles);
              // return skips the shared onFail below, so every path through this handler ends in
              // exactly one callback call.
              return;
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

        callback.onFail(null);
      }
    });
  }

  /**
   * Expects a bare JSON array of groups. An object reply has no override and reaches no callback.
   */
  public void getFaqGroups(ResultCallback callback) {
    String requestPath = "/api/faq_groups/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        FAQGroups faqGroups = new FAQGroups();
        faqGroups.faqGroups = new Gson().fromJson(response.toString(), new TypeToken<List<FAQGroup>>() {
        }.getType());
        callback.onSuccess(faqGroups);
        Log.d("json", "array");
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONObject errorResponse
      ) {
        callback.onFail(null);
      }
    });
  }

  /**
   * Looks up one problem by id and parses it with one level of children, as parseFaqProblem does.
   */
  public void getFaqProblem(
          int id,
          ResultCallback callback
  ) {
    RequestParams params = this.newParams();
    params.put("id", id);

    String requestPath = "/api/faq2/get_problem/";
    this.getForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              String responseString,
              Throwable throwable
      ) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONArray errorResponse
      ) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONObject errorResponse
      ) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(
              int statusCode,
              Header[] headers,
              JSONObject objResponse
      ) {
        try {
          if (objResponse.getInt("status") == 0) {
            FAQ2Problem problem = parseFaqProblem(objResponse);
            if (problem != null) {
              callback.onSuccess(problem);
              return;
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

        callback.onFail(null);
      }
    });
  }

  /**
   * Builds FAQ2Solution from seven fields of the reply object itself. A status other than 0, or
   * any missing field, ends in onFail(null).
   */
  public void getFaqSolution(
          String keyword,
          ResultCallback callback
  ) {
    RequestParams params = this.newParams();
    params.put("keyword", keyword);

    String requestPath = "/api/faq2/get_solution/";
    this.getForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              String responseString,
              Throwable throwable
      ) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONArray errorResponse
      ) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONObject errorResponse
      ) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(
              int statusCode,
              Header[] headers,
              JSONObject objResponse
      ) {
        try {
          if (objResponse.getInt("status") == 0) {
            FAQ2Solution solution = new FAQ2Solution(
                    objResponse.getInt("id"),
                    objResponse.getString("keyword"),
                    objResponse.getString("title"),
                    objResponse.getString("content"),
                    objResponse.getInt("support_type"),
                    objResponse.getString("request_title"),
                    objResponse.getString("request_subtitle")
            );
            callback.onSuccess(solution);
            return;
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

        callback.onFail(null);
      }
    });
  }

  /**
   * The tag list sits under "tags" in the reply, where parseFaqTags looks for it.
   */
  public void getFaqTags(ResultCallback callback) {
    String requestPath = "/api/faq2/get_tag_list/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              String responseString,
              Throwable throwable
      ) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONArray errorResponse
      ) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONObject errorResponse
      ) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(
              int statusCode,
              Header[] headers,
              JSONObject objResponse
      ) {
        try {
          if (objResponse.getInt("status") == 0) {
            FAQ2Tags tags = parseFaqTags(objResponse);
            if (tags != null) {
              callback.onSuccess(tags);
              return;
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

        callback.onFail(null);
      }
    });
  }

  /**
   * null params mean no query string is added to the URL.
   */
  public void getJobOnlyList(JsonHttpResponseHandler callback) {
    String requestPath = "/api/accounts/job_only_list/";
    this.getForm(requestPath, null, callback);
  }

  /**
   * A bare array of records is mapped to MatchHistory items inside a MatchHistories wrapper.
   */
  public void getLikeCardList(final ResultCallback callback) {
    String requestPath = "/api/like_card_list/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        MatchHistories matchHistories = new MatchHistories();
        matchHistories.histories = new Gson().fromJson(
                response.toString(),
                new TypeToken<List<MatchHistory>>() {}.getType()
        );
        callback.onSuccess(matchHistories);
        Log.d("json", "array");
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONObject errorResponse
      ) {
        callback.onFail(null);
      }
    });
  }

  public void getLuckyRoom(JsonHttpResponseHandler callback) {
    String requestPath = "/api/connects/get_lucky_room/";
    this.get(requestPath, callback);
  }

  /**
   * Filters by reviewer set to the stored user id and reviewee set to partnerId. An empty array
   * yields onSuccess(null).
   */
  public void getMannerComments(String partnerId, ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("reviewer", AppPreferences.getUserMe());
    params.put("reviewee", partnerId);

    String requestPath = "/api/user_manner_comment/";
    this.getForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        try {
          if (response.length() > 0) {
            Gson gson = new Gson();
            // Only element 0 is used; any further matches in the array are ignored.
            MannerComment comment = gson.fromJson(response.getJSONObject(0).toString(), MannerComment.class);
            callback.onSuccess(comment);
          } else {
            callback.onSuccess(null);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
        Log.d("json", "array");
      }
    });
  }

  /**
   * Sends an empty parameter set, so no reviewer or reviewee filter is applied by the client.
   */
  public void getMannerCommentList(ResultCallback callback) {
    String requestPath = "/api/user_manner_comment/";
    this.getForm(requestPath, this.newParams(), new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        MannerComments mannerComments = new MannerComments();
        mannerComments.comments = new Gson().fromJson(
                response.toString(),
                new TypeToken<List<MannerComment>>() {}.getType()
        );
        callback.onSuccess(mannerComments);
        Log.d("json", "array");
      }
    });
  }

  public void getMatchHistory(String matchHistoryId, ResultCallback callback) {
    // The id is joined into the path, and the object reply maps to one MatchHistory.
    String requestPath = TulipUtils.joinPath("/api/match_history/", matchHistoryId);
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        MatchHistory matchHistory = gson.fromJson(objResponse.toString(), MatchHistory.class);
        callback.onSuccess(matchHistory);
      }
    });
  }

  /**
   * A bare array is mapped into MatchHistoryValues; an object reply has no override here.
   */
  public void getMatchHistoryValues(final ResultCallback callback) {
    String requestPath = "/api/match_history_value/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        MatchHistoryValues matchHistoryValues = new MatchHistoryValues();
        matchHistoryValues.histories = new Gson().fromJson(
                response.toString(),
                new TypeToken<List<MatchHistoryValue>>() {}.getType()
        );
        callback.onSuccess(matchHistoryValues);
        Log.d("json", "array");
      }
    });
  }

  /**
   * The reply can be an array or an object and both are mapped to Messages. In the array branch
   * the list is read into the messages field of a new Messages.
   */
  public void getMessages(String roomId, final ResultCallback callback) {
    String requestPath = TulipUtils.joinPath("/api/get_first_messages/", roomId);
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        Messages messages = new Messages();
        Gson gson = new Gson();
        messages.messages = gson.fromJson(response.toString(), new TypeToken<List<Message>>() {}.getType());
        callback.onSuccess(messages);
        Log.d("json", "array");
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONArray errorResponse
      ) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        Messages messages = gson.fromJson(objResponse.toString(), Messages.class);
        callback.onSuccess(messages);
      }
    });
  }


  /**
   * Sends latest_message_id and un_read_count as query parameters on the room's messages path. As
   * in getMessages, either an array or an object reply is accepted, and both end up as Messages.
   */
  public void getMessagesSince(
          String roomId,
          String lastMessageId,
          String count,
          ResultCallback callback
  ) {
    RequestParams params = this.newParams();
    params.put("latest_message_id", lastMessageId);
    params.put("un_read_count", count);

    String requestPath = TulipUtils.joinPath("/api/get_messages/", roomId);
    this.getForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONArray errorResponse
      ) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        Messages messages = new Messages();
        Gson gson = new Gson();
        messages.messages = gson.fromJson(response.toString(), new TypeToken<List<Message>>() {}.getType());
        callback.onSuccess(messages);
        Log.d("json", "array");
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        Messages messages = gson.fromJson(objResponse.toString(), Messages.class);
        callback.onSuccess(messages);
      }
    });
  }

  /**
   * Maps the object reply to JsonWebToken and hands it on without storing it anywhere.
   */
  public void getNestToken(final ResultCallback callback) {
    String requestPath = "/api/nest/get_token/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        JsonWebToken jsonWebToken = gson.fromJson(objResponse.toString(), JsonWebToken.class);
        callback.onSuccess(jsonWebToken);
      }
    });
  }

  /**
   * Caller-built params are posted unchanged; updateNiceAuthResult does the same on its own route.
   */
  public void getNiceAuthParams(RequestParams params, JsonHttpResponseHandler callback) {
    String requestPath = "/api/nice_auth/request_params/";
    this.postForm(requestPath, params, callback);
  }

  public void updateNiceAuthResult(RequestParams params, JsonHttpResponseHandler callback) {
    String requestPath = "/api/nice_auth/update_result/";
    this.postForm(requestPath, params, callback);
  }

  /**
   * A bare array becomes Notifications.notifications; an object reply has no override.
   */
  public void getNoti(final ResultCallback callback) {
    String requestPath = "/api/user_notifications/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONObject errorResponse
      ) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        Notifications notifications = new Notifications();
        notifications.notifications = new Gson().fromJson(
                response.toString(),
                new TypeToken<List<Notification>>() {
                }.getType());
        callback.onSuccess(notifications);
        Log.d("json", "array");
      }
    });
  }

  /**
   * Same array-to-wrapper mapping as getNoti, into Notices.
   */
  public void getNotices(final ResultCallback callback) {
    String requestPath = "/api/notices/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONObject errorResponse
      ) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        Notices notices = new Notices();
        notices.notices = new Gson().fromJson(
                response.toString(),
                new TypeToken<List<Notice>>() {
                }.getType());
        callback.onSuccess(notices);
        Log.d("json", "array");
      }
    });
  }

  /**
   * Reads the setting for the stored user id; putNotificationSetting writes to the same path.
   */
  public void getNotificationSetting(final ResultCallback callback) {
    String requestPath = TulipUtils.joinPath("/api/user_notifications_setting/", String.valueOf(AppPreferences.getUserMe()));
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONObject errorResponse
      ) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        NotificationSetting notificationSetting = gson.fromJson(objResponse.toString(), NotificationSetting.class);
        callback.onSuccess(notificationSetting);
      }
    });
  }

  /**
   * getOpenedRoom and getWaitingRoom both map an array reply to Rooms and differ only in their
   * route.
   */
  public void getOpenedRoom(final ResultCallback callback) {
    String requestPath = "/api/get_opened_room/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONObject errorResponse
      ) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        Rooms rooms = new Rooms();
        rooms.rooms = new Gson().fromJson(
                response.toString(),
                new TypeToken<List<Room>>() {
                }.getType());
        callback.onSuccess(rooms);
        Log.d("json", "array");
      }
    });
  }

  public void getWaitingRoom(final ResultCallback callback) {
    String requestPath = "/api/get_waiting_room/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        Rooms rooms = new Rooms();
        rooms.rooms = new Gson().fromJson(
                response.toString(),
                new TypeToken<List<Room>>() {
                }.getType());
        callback.onSuccess(rooms);
        Log.d("json", "array");
      }
    });
  }

  /**
   * Uses the chat path, not /api; roomId is sent as room_id.
   */
  public void getOldMessages(String roomId, String lastMessageId, String count, ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("room_id", roomId);
    params.put("latest_message_id", lastMessageId);
    // The count key here is message_count, while getMessagesSince sends un_read_count.
    params.put("message_count", count);

    String requestPath = "/chat/get_old_messages/";
    this.getForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        Messages messages = new Messages();
        messages.messages = new Gson().fromJson(
                response.toString(),
                new TypeToken<List<Message>>() {
                }.getType());
        callback.onSuccess(messages);
        Log.d("json", "array");
      }
    });
  }

  /**
   * The stored filters come back as an array mapped into PhoneFilters.
   */
  public void getPhoneFilters(final ResultCallback callback) {
    String requestPath = "/api/user_phone_filter/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        PhoneFilters phoneFilters = new PhoneFilters();
        phoneFilters.filters = new Gson().fromJson(
                response.toString(),
                new TypeToken<List<PhoneFilter>>() {
                }.getType());
        callback.onSuccess(phoneFilters);
        Log.d("json", "array");
      }
    });
  }

  /**
   * Posts filterNumbers as one string in whatever format the caller built, and maps the array
   * reply the same way getPhoneFilters does.
   */
  public void getPhoneFilterList(String filterNumbers, final ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("filterNumbers", filterNumbers);

    String requestPath = "/api/user_phone_filter_list/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        PhoneFilters phoneFilters = new PhoneFilters();
        phoneFilters.filters = new Gson().fromJson(
                response.toString(),
                new TypeToken<List<PhoneFilter>>() {
                }.getType());
        callback.onSuccess(phoneFilters);
        Log.d("json", "array");
      }
    });
  }

  /**
   * A GET with caller-built query params; the handler parses the photo comments.
   */
  public void getPhotoComments(RequestParams params, JsonHttpResponseHandler callback) {
    String requestPath = "/api/connects/get_photo_comment/";
    this.getForm(requestPath, params, callback);
  }

  public void getPolicyList(JsonHttpResponseHandler callback) {
    String requestPath = "/api/accounts/policy_list/";
    this.get(requestPath, callback);
  }

  /**
   * Unlike checkPromotionCode, this plain GET expects an array and passes on only its first
   * element. An empty array gives onSuccess(null).
   */
  public void getPromotionCode(final ResultCallback callback) {
    String requestPath = "/api/promotion_code/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        try {
          if (response.length() > 0) {
            Gson gson = new Gson();
            PromotionCode promotionCode = gson.fromJson(response.getJSONObject(0).toString(), PromotionCode.class);
            callback.onSuccess(promotionCode);
          } else {
            callback.onSuccess(null);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * The object reply maps to Profile; putAccountProfile posts to the same route.
   */
  public void getProfileInfo(final ResultCallback callback) {
    String requestPath = "/api/accounts/profile_info/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        Profile profile = gson.fromJson(objResponse.toString(), Profile.class);
        callback.onSuccess(profile);
      }
    });
  }

  /**
   * The object reply maps to Essay; putAccountEssay posts to the same route.
   */
  public void getProfileEssay(final ResultCallback callback) {
    String requestPath = "/api/accounts/profile_essay/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        Essay essay = gson.fromJson(objResponse.toString(), Essay.class);
        callback.onSuccess(essay);
      }
    });
  }

  /**
   * The caller supplies the full path. Only an array reply is mapped; an object reply is accepted
   * and dropped, so the callback does not run for it.
   */
  public void getProfileOptions(String requestPath, final ResultCallback callback) {
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
      }
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        ProfileOptions options = new ProfileOptions();
        options.items = new Gson().fromJson(
                response.toString(),
                new TypeToken<List<ProfileOption>>() {}.getType()
        );
        callback.onSuccess(options);
      }
    });
  }

  /**
   * The object reply maps to one Photo.
   */
  public void getProfilePhoto(final ResultCallback callback) {
    String requestPath = "/api/accounts/profile_photo/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        Photo photo = gson.fromJson(objResponse.toString(), Photo.class);
        callback.onSuccess(photo);
      }
    });
  }

  /**
   * The report list is fetched with POST, so the CSRF header is refreshed first.
   */
  public void getProfileReportList(RequestParams params, JsonHttpResponseHandler callback) {
    String requestPath = "/api/accounts/profile_report_list/";
    this.postForm(requestPath, params, callback);
  }

  public void sendProfileReport(RequestParams params, JsonHttpResponseHandler callback) {
    String requestPath = "/api/accounts/send_profile_report/";
    this.postForm(requestPath, params, callback);
  }

  /**
   * Parses the reply as a problem tree with one level of children, like getFaqProblem, but from a
   * fixed route and without an id.
   */
  public void getProblemBugReport(final ResultCallback callback) {
    String requestPath = "/api/faq2/get_problem_bug_report/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              String responseString,
              Throwable throwable
      ) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONArray errorResponse
      ) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONObject errorResponse
      ) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(
              int statusCode,
              Header[] headers,
              JSONObject objResponse
      ) {
        try {
          if (objResponse.getInt("status") == 0) {
            FAQ2Problem tree = parseFaqProblem(objResponse);
            if (tree != null) {
              callback.onSuccess(tree);
              return;
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

        callback.onFail(null);
      }
    });
  }

  /**
   * The room id is joined into the path, and the object reply maps to Room.
   */
  public void getRoom(String roomId,  final ResultCallback callback) {
    String requestPath = TulipUtils.joinPath("/api/get_room/", roomId);
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        Room room = gson.fromJson(objResponse.toString(), Room.class);
        callback.onSuccess(room);
      }
    });
  }

  /**
   * target is the other user's id, sent as a query parameter. The array reply is mapped into
   * UserMultipleAnswers.
   */
  public void getSameAnswers(String matchUserId, final ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("target", matchUserId);

    String requestPath = "/api/get_same_answers_value/";
    this.getForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        UserMultipleAnswers userMultipleAnswers = new UserMultipleAnswers();
        userMultipleAnswers.userAnswers = new Gson().fromJson(
                response.toString(),
                new TypeToken<List<UserMultipleAnswer>>() {}.getType()
        );
        callback.onSuccess(userMultipleAnswers);
        Log.d("json", "array");
      }
    });
  }

  /**
   * The four target lookups send the same query. The filter variants map to UserFilterValues, and
   * the answer variants map to UserMultipleAnswers.
   */
  public void getSameFilterAnswers(String matchUserId, final ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("target", matchUserId);

    String requestPath = "/api/get_same_filter_answers_value/";
    this.getForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        UserFilterValues userFilterValues = new UserFilterValues();
        userFilterValues.filters = new Gson().fromJson(
                response.toString(),
                new TypeToken<List<UserFilterValue>>() {}.getType()
        );
        callback.onSuccess(userFilterValues);
        Log.d("json", "array");
      }
    });
  }

  public void getDifferentAnswers(String matchUserId, final ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("target", matchUserId);

    String requestPath = "/api/get_different_answers_value/";
    this.getForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        UserMultipleAnswers userMultipleAnswers = new UserMultipleAnswers();
        userMultipleAnswers.userAnswers = new Gson().fromJson(
                response.toString(),
                new TypeToken<List<UserMultipleAnswer>>() {}.getType()
        );
        callback.onSuccess(userMultipleAnswers);
        Log.d("json", "array");
      }
    });
  }

  public void getDifferentFilterAnswers(String matchUserId, final ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("target", matchUserId);

    String requestPath = "/api/get_different_filter_answers_value/";
    this.getForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        UserFilterValues userFilterValues = new UserFilterValues();
        userFilterValues.filters = new Gson().fromJson(
                response.toString(),
                new TypeToken<List<UserFilterValue>>() {}.getType()
        );
        callback.onSuccess(userFilterValues);
        Log.d("json", "array");
      }
    });
  }

  /**
   * A bare array is mapped into SearchHistoryValues.
   */
  public void getSearchHistoryValues(final ResultCallback callback) {
    String requestPath = "/api/search_history_value/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        SearchHistoryValues searchHistoryValues = new SearchHistoryValues();
        searchHistoryValues.histories = new Gson().fromJson(
                response.toString(),
                new TypeToken<List<SearchHistoryValue>>() {}.getType()
        );
        callback.onSuccess(searchHistoryValues);
        Log.d("json", "array");
      }
    });
  }

  /**
   * Reads the setting on the stored user's id path; putSearchSetting writes to that same path.
   */
  public void getSearchSetting(final ResultCallback callback) {
    String requestPath = TulipUtils.joinPath("/api/search_setting/", String.valueOf(AppPreferences.getUserMe()));
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        SearchSetting searchSetting = gson.fromJson(objResponse.toString(), SearchSetting.class);
        callback.onSuccess(searchSetting);
      }
    });
  }

  /**
   * Copies every map entry into the form body as given. Keys are not translated, so they must
   * match the server's field names.
   */
  public void putSearchSetting(Map<String, String> params, final ResultCallback callback) {
    RequestParams requestParams = this.newParams();
    for (String key : params.keySet()) {
      requestParams.put(key, params.get(key));
    }

    String requestPath = TulipUtils.joinPath("/api/search_setting/", String.valueOf(AppPreferences.getUserMe()));
    this.putForm(requestPath, requestParams, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        SearchSetting searchSetting = gson.fromJson(objResponse.toString(), SearchSetting.class);
        callback.onSuccess(searchSetting);
      }
    });
  }

  /**
   * token is a fresh random int from 0 to 9999 on every call. The array reply is mapped to a list
   * of UserProfileValue.
   */
  public void search(final ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("token", new Random().nextInt(10000));

    String requestPath = "/api/search/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        UserProfileValues userProfileValues = new UserProfileValues();
        userProfileValues.profileValues = new Gson().fromJson(
                response.toString(),
                new TypeToken<List<UserProfileValue>>() {}.getType()
        );
        callback.onSuccess(userProfileValues);
      }
    });
  }

  /**
   * Same route and token as search, plus is_retry and the three integer extras as given. The reply
   * is mapped the same way.
   */
  public void retrySearch(int distanceExtra, int ageExtra, int loginExtra, final ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("token", new Random().nextInt(10000));
    params.put("is_retry", Boolean.TRUE);
    params.put("distance_extra", distanceExtra);
    params.put("age_extra", ageExtra);
    params.put("login_extra", loginExtra);

    String requestPath = "/api/search/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        UserProfileValues userProfileValues = new UserProfileValues();
        userProfileValues.profileValues = new Gson().fromJson(
                response.toString(),
                new TypeToken<List<UserProfileValue>>() {}.getType()
        );
        callback.onSuccess(userProfileValues);
      }
    });
  }

  /**
   * Expects an array and keeps element 0; an empty array gives onSuccess(null). An object reply is
   * only logged, and the callback is not called for it.
   */
  public void getTempEssay(final ResultCallback callback) {

    String requestPath = "/api/temp_essay/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Log.d("temp", objResponse.toString());
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        try {
          if (response.length() > 0) {
            Gson gson = new Gson();
            Essay tempEssay = gson.fromJson(response.getJSONObject(0).toString(), Essay.class);
            callback.onSuccess(tempEssay);
          } else {
            callback.onSuccess(null);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Same first-element pattern as getTempEssay, mapped to TempInfo.
   */
  public void getTempInfos(final ResultCallback callback) {

    String requestPath = "/api/temp_info/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Log.d("temp", objResponse.toString());
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        try {
          if (response.length() > 0) {
            Gson gson = new Gson();
            TempInfo tempInfo = gson.fromJson(response.getJSONObject(0).toString(), TempInfo.class);
            callback.onSuccess(tempInfo);
          } else {
            callback.onSuccess(null);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Same first-element pattern as getTempEssay, mapped to Photo.
   */
  public void getTempPhotos(final ResultCallback callback) {

    String requestPath = "/api/temp_photo/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Log.d("temp", objResponse.toString());
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        try {
          if (response.length() > 0) {
            Gson gson = new Gson();
            Photo tempPhoto = gson.fromJson(response.getJSONObject(0).toString(), Photo.class);
            callback.onSuccess(tempPhoto);
          } else {
            callback.onSuccess(null);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * An array reply becomes UserFilterValues; an object reply is only logged.
   */
  public void getUserFilterValues(final ResultCallback callback) {
    String requestPath = "/api/user_filters_for_search_value/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Log.d("temp", objResponse.toString());
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        UserFilterValues userFilterValues = new UserFilterValues();
        userFilterValues.filters = new Gson().fromJson(
                response.toString(),
                new TypeToken<List<UserFilterValue>>() {}.getType()
        );
        callback.onSuccess(userFilterValues);
      }
    });
  }

  /**
   * Accepts both reply shapes. An object maps directly to UserProfileValue; from an array only the
   * first element is used, and an empty array gives onSuccess(null).
   */
  public void getUserBasicProfilesValue(final ResultCallback callback) {
    String requestPath = "/api/user_basic_profiles_value/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        UserProfileValue userProfileValue = gson.fromJson(objResponse.toString(), UserProfileValue.class);
        callback.onSuccess(userProfileValue);
      }
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        try {
          if (response.length() > 0) {
            Gson gson = new Gson();
            UserProfileValue userProfileValue = gson.fromJson(response.getJSONObject(0).toString(), UserProfileValue.class);
            callback.onSuccess(userProfileValue);
          } else {
            callback.onSuccess(null);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Same indexed-key layout as postMultipleAnswers, but the ids come from each
   * MultipleChoiceAnswer's id field. For two items the keys are [0]user, [0]answer, [1]user and
   * [1]answer. The array reply is mapped to UserFilters.
   */
  public void getUserFilters(
          ArrayList<MultipleChoiceAnswer> multipleChoiceAnswerItems,
          final ResultCallback callback
  ) {
    RequestParams params = this.newParams();
    for (int i = 0; i < multipleChoiceAnswerItems.size(); i++) {
      String userUrlKey = String.format("[%d]%s", i, "user");
      String userUrlValue = TulipUtils.joinPath("/api/users/", String.valueOf(AppPreferences.getUserMe()));
      params.put(userUrlKey, userUrlValue);

      String answerUrlKey = String.format("[%d]%s", i, "answer");
      String answerUrlValue = TulipUtils.joinPath(
              "/api/multiple_choice_answers/",
              String.valueOf(multipleChoiceAnswerItems.get(i).id)
      );
      params.put(answerUrlKey, answerUrlValue);
    }

    String requestPath = "/api/user_filters_for_search_list/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              String responseString,
              Throwable throwable
      ) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONObject errorResponse
      ) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(
              int statusCode,
              Header[] headers,
              JSONArray response
      ) {
        UserFilters userFilters = new UserFilters();
        userFilters.filters = new Gson().fromJson(
                response.toString(),
                new TypeToken<List<UserFilter>>() {}.getType()
        );
        callback.onSuccess(userFilters);
        Log.d("json", "array");
      }
    });
  }

  /**
   * An array reply is mapped to UserMultipleAnswers. An object reply yields onSuccess(null) rather
   * than a failure.
   */
  public void getUserMultipleAnswers(final ResultCallback callback) {
    String requestPath = "/api/user_multiple_answers_value/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        UserMultipleAnswers userMultipleAnswers = new UserMultipleAnswers();
        userMultipleAnswers.userAnswers = new Gson().fromJson(
                response.toString(),
                new TypeToken<List<UserMultipleAnswer>>() {
                }.getType());
        callback.onSuccess(userMultipleAnswers);
        Log.d("json", "array");
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        callback.onSuccess(null);
        Log.d("json", "object");
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject objResponse) {
        callback.onFail(null);
      }
    });
  }

  /**
   * Same array-or-null pattern as getUserMultipleAnswers, for MultipleChoiceAnswers.
   */
  public void getMultipleChoiceAnswers(final ResultCallback callback) {
    String requestPath = "/api/multiple_choice_answers_value/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        MultipleChoiceAnswers multipleChoiceAnswers = new MultipleChoiceAnswers();
        multipleChoiceAnswers.answers = new Gson().fromJson(
                response.toString(),
                new TypeToken<List<MultipleChoiceAnswer>>() {}.getType()
        );
        callback.onSuccess(multipleChoiceAnswers);
        Log.d("json", "array");
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        callback.onSuccess(null);
        Log.d("json", "object");
      }
    });
  }

  /**
   * Same array-or-null pattern, for QuestionGroups.
   */
  public void getQuestionGroups(final ResultCallback callback) {
    String requestPath = "/api/question_groups_value/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        QuestionGroups questionGroups = new QuestionGroups();
        questionGroups.groups = new Gson().fromJson(
                response.toString(),
                new TypeToken<List<QuestionGroup>>() {}.getType()
        );
        callback.onSuccess(questionGroups);
        Log.d("json", "array");
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        callback.onSuccess(null);
        Log.d("json", "object");
      }
    });
  }

  /**
   * The photo id is joined into the path, and the object reply maps to Photo.
   */
  public void getUserPhoto(
          String photoId,
          final ResultCallback callback
  ) {
    String requestPath = TulipUtils.joinPath("/api/user_photo/", photoId);
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              String responseString,
              Throwable throwable
      ) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONObject errorResponse
      ) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(
              int statusCode,
              Header[] headers,
              JSONObject objResponse
      ) {
        Gson gson = new Gson();
        Photo userPhoto = gson.fromJson(objResponse.toString(), Photo.class);
        callback.onSuccess(userPhoto);
      }
    });
  }

  /**
   * Reads the stored user's manner record from the id path.
   */
  public void getUserManner(final ResultCallback callback) {
    String requestPath = TulipUtils.joinPath("/api/user_manner/", String.valueOf(AppPreferences.getUserMe()));
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        Manner manner = gson.fromJson(objResponse.toString(), Manner.class);
        callback.onSuccess(manner);
      }
    });
  }

  /**
   * A raw GET on the stored user's id path; the handler parses the reply.
   */
  public void getUserTulip(JsonHttpResponseHandler callback) {
    String requestPath = TulipUtils.joinPath("/api/user_tulip/", String.valueOf(AppPreferences.getUserMe()));
    this.get(requestPath, callback);
  }

  /**
   * Filters by reporter set to the stored user id and by target. Only the first record is
   * returned, or null when the array is empty.
   */
  public void getUserReportHistory(String matchUserId, final ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("reporter", AppPreferences.getUserMe());
    params.put("target", matchUserId);

    String requestPath = "/api/user_report_history/";
    this.getForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              String responseString,
              Throwable throwable
      ) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONObject errorResponse
      ) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(
              int statusCode,
              Header[] headers,
              JSONArray response
      ) {
        try {
          if (response.length() > 0) {
            Gson gson = new Gson();
            Report report = gson.fromJson(response.getJSONObject(0).toString(), Report.class);
            callback.onSuccess(report);
          } else {
            callback.onSuccess(null);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
        Log.d("json", "array");
      }
    });
  }

  /**
   * reporter and target go as user paths, while reportType and comment are sent as given. The
   * object reply maps to Report.
   */
  public void postUserReport(String targetUserId, String reportType, String comment, final ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("reporter", TulipUtils.joinPath("/api/users/", String.valueOf(AppPreferences.getUserMe())));
    params.put("target", TulipUtils.joinPath("/api/users/", targetUserId));
    params.put("reportType", reportType);
    params.put("comment", comment);

    String requestPath = "/api/user_report_history/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        Report report = gson.fromJson(objResponse.toString(), Report.class);
        callback.onSuccess(report);
      }
    });
  }

  /**
   * Same route as getUserBasicProfilesValue with matchId joined on. Only an object reply is
   * handled here.
   */
  public void getUserBasicProfiles(String matchId, final ResultCallback callback) {
    String requestPath = TulipUtils.joinPath("/api/user_basic_profiles_value/", matchId);
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        UserProfileValue userProfileValue = gson.fromJson(objResponse.toString(), UserProfileValue.class);
        callback.onSuccess(userProfileValue);
      }
    });
  }

  /**
   * hostLucky and acceptLucky are body-less POSTs that return the raw reply.
   */
  public void hostLucky(JsonHttpResponseHandler callback) {
    String requestPath = "/api/connects/host_lucky/";
    postWithoutParams(requestPath, callback);
  }

  public void acceptLucky(JsonHttpResponseHandler callback) {
    String requestPath = "/api/connects/accept_lucky/";
    postWithoutParams(requestPath, callback);
  }

  /**
   * Checks the persistent store for a sessionid cookie under host() and returns without waiting.
   * When none is found, pingRoot is started and false is returned at once, so any cookie that
   * reply sets shows up only on a later call.
   */
  public boolean isSessionCookieSet() {
    boolean isLogin = false;

    PersistentCookieStore cookieStore = new PersistentCookieStore(TULIP.getAppContext());
    List<Cookie> cookies = cookieStore.getCookies();
    for (Cookie cookie: cookies) {
      if (!cookie.getDomain().contentEquals(host()))
        continue;
      if (cookie.getName().contentEquals("sessionid")) {
        isLogin = true;
      }
    }

    if (!isLogin) {
      this.pingRoot();
    }

    return isLogin;
  }

  /**
   * Phone and password login. On status 0 it stores the user id, nickname, verified flag and
   * gender and subscribes to the verified topic, but stores no access token and leaves the
   * Authorization header as it was.
   */
  public void login(
          String phone,
          String password,
          final ResultCallback callback
  ) {
    RequestParams params = this.newParams();
    params.put("phoneNumber", phone);
    params.put("password", password);
    params.put("deviceType", "android");
    // fcmToken is always sent, as an empty string when no registration token is stored.
    if (AppPreferences.hasGcmRegistrationToken()) {
      params.put("fcmToken", AppPreferences.getGcmRegistrationToken());
    } else {
      params.put("fcmToken", "");
    }

    String requestPath = "/api/accounts/login/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.d("error", String.valueOf(responseString));

        callback.onFail(null);
      }
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        if (errorResponse != null) {
          Log.d("error", errorResponse.toString());
        }
        callback.onFail(null);
      }
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
          if (response.getInt("status") == 0) {
            Gson gson = new Gson();
            TulipUser tulipUser = gson.fromJson(response.toString(), TulipUser.class);
            AppPreferences.setUserMe(tulipUser.id);
            AppPreferences.setUserNick(tulipUser.name);
            AppPreferences.setUserVerified(tulipUser.verified);
            AppPreferences.setUserGender(tulipUser.genderInteger);
            FirebaseMessaging gcmPubSub = FirebaseMessaging.getInstance();
            gcmPubSub.subscribeToTopic(String.valueOf(AppPreferences.getUserVerified()));

            callback.onSuccess(tulipUser);
            Log.d("json", "object");
          } else {
            TulipErrorResponse errorResponse = new TulipErrorResponse();
            errorResponse.code = response.getInt("status");
            // A refusal reaches onSuccess as a TulipErrorResponse built from status and detail, so
            // callers tell it apart by its type.
            errorResponse.detail = response.getString("detail");

            callback.onSuccess(errorResponse);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        Gson gson = new Gson();
        TulipUser tulipUser = gson.fromJson(response.toString(), TulipUser.class);
        callback.onSuccess(tulipUser);
        Log.d("json", "array");
      }
    });
  }

  // signs in a numbered test account
  public void loginTestUser(String userNumber, final ResultCallback callback) {
    // Posts to /accounts/login/ without the /api prefix, a different route from login. The reply
    // is stored like login's, but no status field is checked and no topic subscription is made.
    RequestParams params = this.newParams();
    params.put("username", "user" + userNumber + "@mail.example");
    params.put("password", "PASSWORD_PLACEHOLDER");
    params.put("gcm_token", AppPreferences.getGcmRegistrationToken());
    params.put("device_type", "android");

    String requestPath = "/accounts/login/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        Gson gson = new Gson();
        TulipUser tulipUser = gson.fromJson(response.toString(), TulipUser.class);
        AppPreferences.setUserMe(tulipUser.id);
        AppPreferences.setUserNick(tulipUser.name);
        AppPreferences.setUserVerified(tulipUser.verified);
        AppPreferences.setUserGender(tulipUser.genderInteger);
        callback.onSuccess(tulipUser);
      }
    });
  }

  /**
   * postQnaFile and postQna forward caller-built params by POST; a file in params makes the body
   * multipart.
   */
  public void postQnaFile(RequestParams params, JsonHttpResponseHandler callback) {
    String requestPath = "/api/faq2/post_qna_file/";
    this.postForm(requestPath, params, callback);
  }

  public void postQna(RequestParams params, JsonHttpResponseHandler callback) {
    String  requestPath = "/api/faq2/post_qna/";
    this.postForm(requestPath, params, callback);
  }

  /**
   * A body-less POST to the migration route; the handler receives the raw reply.
   */
  public void migrateOldUnivAuth(JsonHttpResponseHandler callback) {
    String requestPath = "/api/email_auth/migrate_old_univ_auth/";
    this.postWithoutParams(requestPath, callback);
  }

  /**
   * Posts the new phone token and maps the object reply to AuthResponse; nothing is stored
   * locally.
   */
  public void updatePhoneNumber(String newPhoneToken, final ResultCallback callback) {

    RequestParams params = this.newParams();
    params.put("token", newPhoneToken);

    String requestPath = "/api/accounts/update_phone_number/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        AuthResponse authResponse = gson.fromJson(objResponse.toString(), AuthResponse.class);
        callback.onSuccess(authResponse);
      }
    });
  }

  /**
   * reviewer and reviewee are sent as user paths, the same pair that getMannerComments filters on
   * as bare ids.
   */
  public void postMannerComment(String partnerID, String manner, String text, final ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("reviewer", TulipUtils.joinPath("/api/users/", String.valueOf(AppPreferences.getUserMe())));
    params.put("reviewee", TulipUtils.joinPath("/api/users/", partnerID));
    params.put("manner", manner);
    params.put("comment", text);

    String requestPath = "/api/user_manner_comment/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        MannerComment mannerComments = gson.fromJson(objResponse.toString(), MannerComment.class);
        callback.onSuccess(mannerComments);
      }
    });
  }

  /**
   * The email argument is sent as type. The title is the user id followed by "_waiting", so user
   * 57 gives "57_waiting". %d requires getUserMe to return an integer type, or String.format
   * throws. photo1 is sent empty.
   */
  public void postQnaRequest(String email, String text, JsonHttpResponseHandler callback) {
    RequestParams params = this.newParams();
    params.put("user", TulipUtils.joinPath("/api/users/", String.valueOf(AppPreferences.getUserMe())));
    params.put("type", email);
    params.put("title", String.format("%d_waiting", AppPreferences.getUserMe()));
    params.put("content", text);
    params.put("photo1", "");

    String requestPath = "/api/qnas/";
    this.postForm(requestPath, params, callback);
  }

  /**
   * Issues a GET with searcher and match as query parameters and returns the first record found,
   * or null for an empty array.
   */
  public void postSearchHistory(String matchCriteria, String matchName, final ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("searcher", matchCriteria);
    params.put("match", matchName);

    String requestPath = "/api/search_history/";
    this.getForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        try {
          if (response.length() > 0) {
            Gson gson = new Gson();
            SearchHistory searchHistory = gson.fromJson(response.getJSONObject(0).toString(), SearchHistory.class);
            callback.onSuccess(searchHistory);
          } else {
            callback.onSuccess(null);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
        Log.d("json", "array");
      }
    });
  }

  /**
   * Copies the map into a PUT on the search history's id path, and maps the object reply to
   * SearchHistory.
   */
  public void putSearchHistory(String searchHistoryId, Map<String, String> params, final ResultCallback callback) {
    RequestParams requestParams = this.newParams();
    for (String key : params.keySet()) {
      requestParams.put(key, params.get(key));
    }

    String requestPath = TulipUtils.joinPath("/api/search_history/", searchHistoryId);
    this.putForm(requestPath, requestParams, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        SearchHistory searchHistory = gson.fromJson(objResponse.toString(), SearchHistory.class);
        callback.onSuccess(searchHistory);
      }
    });
  }

  /**
   * A PUT on the stored user's temp essay path. postTempEssayAll instead POSTs to the collection
   * route and adds empty question4 and question5.
   */
  public void postTempEssay(String question1, String question2, String question3, final ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("question1", question1);
    params.put("question2", question2);
    params.put("question3", question3);

    String requestPath = TulipUtils.joinPath("/api/temp_essay/", String.valueOf(AppPreferences.getUserMe()));
    this.putForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        Essay tempEssay = gson.fromJson(objResponse.toString(), Essay.class);
        callback.onSuccess(tempEssay);
      }
    });
  }

  public void postTempEssayAll(String question1, String question2, String question3, final ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("question1", question1);
    params.put("question2", question2);
    params.put("question3", question3);
    params.put("question4", "");
    params.put("question5", "");

    String requestPath = "/api/temp_essay/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        Essay tempEssay = gson.fromJson(objResponse.toString(), Essay.class);
        callback.onSuccess(tempEssay);
      }
    });
  }

  /**
   * user is sent here as the bare id, not as a /api/users/ path.
   */
  public void postTempInfoUser(String question1, String question2, final ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("user", AppPreferences.getUserMe());
    params.put("name", question1);
    params.put("comment", question2);

    String requestPath = "/api/temp_info/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        TempInfo tempInfo = gson.fromJson(objResponse.toString(), TempInfo.class);
        callback.onSuccess(tempInfo);
      }
    });
  }

  /**
   * Sends DELETE to the temp photo path for the stored user id. A JSON object reply gives
   * onSuccess(null), with nothing parsed from it.
   */
  public void postTempPhoto(final ResultCallback callback) {

    String requestPath = TulipUtils.joinPath("/api/temp_photo/", String.valueOf(AppPreferences.getUserMe()));

    this.deleteRequest(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              String responseString,
              Throwable throwable
      ) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONObject errorResponse
      ) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(
              int statusCode,
              Header[] headers,
              JSONObject objResponse
      ) {
        callback.onSuccess(null);
      }
    });
  }

  /**
   * Returns a TulipResponse with status and detail copied from the reply; a missing field leads to
   * onFail(null). postSuperChatMatchRequest and postPinkHearMatchRequest post to the same route
   * with extra flags.
   */
  public void postMatchRequest(int userId, final ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("id", userId);

    String requestPath = "/api/accounts/send_match_request/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        try {
          TulipResponse successResponse = new TulipResponse();
          successResponse.status = objResponse.getInt("status");
          successResponse.detail = objResponse.getString("detail");
          callback.onSuccess(successResponse);
        } catch (JSONException e) {
          e.printStackTrace();
          callback.onFail(null);
        }
      }
    });
  }

  /**
   * is_super_chat and the message travel on the same match request route, with the same reply
   * handling.
   */
  public void postSuperChatMatchRequest(int userId, String superChatMessage, final ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("id", userId);
    params.put("is_super_chat", Boolean.TRUE);
    params.put("super_chat_message", superChatMessage);

    String requestPath = "/api/accounts/send_match_request/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        try {
          TulipResponse successResponse = new TulipResponse();
          successResponse.status = objResponse.getInt("status");
          successResponse.detail = objResponse.getString("detail");
          callback.onSuccess(successResponse);
        } catch (JSONException e) {
          e.printStackTrace();
          callback.onFail(null);
        }
      }
    });
  }

  public void postSuperChatMessage(RequestParams params, JsonHttpResponseHandler callback) {
    String requestPath = "/api/accounts/super_chat_message/";
    this.postForm(requestPath, params, callback);
  }

  /**
   * Same TulipResponse handling as postMatchRequest, on the response route.
   */
  public void postMatchResponse(int userId, final ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("id", userId);

    String requestPath = "/api/accounts/send_match_response/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        try {
          TulipResponse successResponse = new TulipResponse();
          successResponse.status = objResponse.getInt("status");
          successResponse.detail = objResponse.getString("detail");
          callback.onSuccess(successResponse);
        } catch (JSONException e) {
          e.printStackTrace();
          callback.onFail(null);
        }
      }
    });
  }

  /**
   * Adds is_pink_heart to a match request; the reply is handled as in postMatchRequest.
   */
  public void postPinkHearMatchRequest(int userId, ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("id", userId);
    params.put("is_pink_heart", true);

    String requestPath = "/api/accounts/send_match_request/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        try {
          TulipResponse successResponse = new TulipResponse();
          successResponse.status = objResponse.getInt("status");
          successResponse.detail = objResponse.getString("detail");
          callback.onSuccess(successResponse);
        } catch (JSONException e) {
          e.printStackTrace();
          callback.onFail(null);
        }
      }
    });
  }

  /**
   * Sends an image message with empty message text. If the file cannot be read, the exception is
   * printed and the PUT still goes out, without an image part.
   */
  public void postImage(String roomId, File image, String latestMessageId, JsonHttpResponseHandler callback) {
    RequestParams params = this.newParams();
    params.put("message", "");
    params.put("latest_message_id", latestMessageId);
    try {
      params.put("image", image);
    } catch (IOException e) {
      e.printStackTrace();
    }

    String requestPath = TulipUtils.joinPath("/api/send_message/", roomId);
    this.putForm(requestPath, params, callback);  }

  /**
   * The counterpart of postImage: the text goes in message and image is sent as an empty string.
   */
  public void postText(String roomId, String text, String latestMessageId, JsonHttpResponseHandler callback) {
    RequestParams params = this.newParams();
    params.put("message", text);
    params.put("image", "");
    params.put("latest_message_id", latestMessageId);

    String requestPath = TulipUtils.joinPath("/api/send_message/", roomId);
    this.putForm(requestPath, params, callback);
  }

  /**
   * Sends room_id by POST to the update route; the handler receives the raw reply.
   */
  public void putLuckyRoomType(String roomId, JsonHttpResponseHandler callback) {
    RequestParams params = this.newParams();
    params.put("room_id", roomId);

    String requestPath = "/api/connects/update_lucky_room_type/";
    this.postForm(requestPath, params, callback);
  }

  /**
   * Copies the map into a PUT on the stored user's settings path, and maps the object reply to
   * NotificationSetting.
   */
  public void putNotificationSetting(Map<String, String> params, final ResultCallback callback) {
    RequestParams requestParams = this.newParams();
    for (String key: params.keySet()) {
      requestParams.put(key, params.get(key));
    }

    String requestPath = TulipUtils.joinPath("/api/user_notifications_setting/", String.valueOf(AppPreferences.getUserMe()));
    this.putForm(requestPath, requestParams, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        NotificationSetting notificationSetting = gson.fromJson(objResponse.toString(), NotificationSetting.class);
        callback.onSuccess(notificationSetting);
      }
    });
  }

  /**
   * Routes by authType 0 or 1, like the other email-auth calls; any other value sends nothing.
   */
  public void addEmailAuthName(int authType, RequestParams params, JsonHttpResponseHandler callback) {
    String requestPath;
    if (authType == 0) {
      requestPath = "/api/email_auth/univ_name_add/";
      this.postForm(requestPath, params, callback);
    } else if (authType == 1) {
      requestPath = "/api/email_auth/work_name_add/";
      this.postForm(requestPath, params, callback);
    }
  }

  /**
   * Same 0/1 routing, for sending the auth request.
   */
  public void requestEmailAuth(int authType, RequestParams params, JsonHttpResponseHandler callback) {
    String requestPath;
    if (authType == 0) {
      requestPath = "/api/email_auth/univ_auth_request/";
      this.postForm(requestPath, params, callback);
    } else if (authType == 1) {
      requestPath = "/api/email_auth/work_auth_request/";
      this.postForm(requestPath, params, callback);
    }
  }

  /**
   * Same 0/1 routing, for selecting a name.
   */
  public void selectEmailAuthName(int authType, RequestParams params, JsonHttpResponseHandler callback) {
    String requestPath;
    if (authType == 0) {
      requestPath = "/api/email_auth/univ_name_select/";
      this.postForm(requestPath, params, callback);
    } else if (authType == 1) {
      requestPath = "/api/email_auth/work_name_select/";
      this.postForm(requestPath, params, callback);
    }
  }

  /**
   * Same 0/1 routing, for the verification step.
   */
  public void verifyEmailAuth(int authType, RequestParams params, JsonHttpResponseHandler callback) {
    String requestPath;
    if (authType == 0) {
      requestPath = "/api/email_auth/univ_auth_verify/";
      this.postForm(requestPath, params, callback);
    } else if (authType == 1) {
      requestPath = "/api/email_auth/work_auth_verify/";
      this.postForm(requestPath, params, callback);
    }
  }

  /**
   * Coordinates are sent as the strings given, with an empty region_text. updateAccountLocation
   * sends the same body to the accounts route.
   */
  public void putUserLocation(String latitude, String longitude, JsonHttpResponseHandler callback) {
    RequestParams params = this.newParams();
    params.put("lat", latitude);
    params.put("lng", longitude);
    params.put("region_text", "");

    String requestPath = "/api/update_location/";
    this.postForm(requestPath, params, callback);
  }

  public void updateAccountLocation(String latitude, String longitude, JsonHttpResponseHandler callback) {
    RequestParams params = this.newParams();
    params.put("lat", latitude);
    params.put("lng", longitude);
    params.put("region_text", "");

    String requestPath = "/api/accounts/update_location/";
    this.postForm(requestPath, params, callback);
  }

  /**
   * Copies the map into a PUT on the stored user's path. On an object reply the nickname is
   * stored, and the Firebase topic follows any change of the verified flag.
   */
  public void putUser(Map<String, String> params, final ResultCallback callback) {
    String requestPath = TulipUtils.joinPath("/api/users/", String.valueOf(AppPreferences.getUserMe()));
    RequestParams requestParams = this.newParams();
    for (String key : params.keySet()) {
      requestParams.put(key, params.get(key));
    }

    this.putForm(requestPath, requestParams, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        Gson gson = new Gson();
        TulipUser tulipUser = gson.fromJson(response.toString(), TulipUser.class);
        callback.onSuccess(tulipUser);
        Log.d("json", "array");
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        TulipUser tulipUser = gson.fromJson(objResponse.toString(), TulipUser.class);
        AppPreferences.setUserNick(tulipUser.name);
        // The stored value must be compared and read before setUserVerified overwrites it. The
        // topic named after the old value is left and the one named after the new value joined.
        // Moving setUserVerified above this block would unsubscribe from the new topic instead.
        if (AppPreferences.getUserVerified() != tulipUser.verified) {
          FirebaseMessaging gcmPubSub = FirebaseMessaging.getInstance();
          gcmPubSub.unsubscribeFromTopic(String.valueOf(AppPreferences.getUserVerified()));
          gcmPubSub.subscribeToTopic(String.valueOf(tulipUser.verified));
        }
        AppPreferences.setUserVerified(tulipUser.verified);
        callback.onSuccess(tulipUser);
        Log.d("json", "object");
      }
    });
  }

  public void updateUserNameAndBirthday(String name, String birthDay, final ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("name", name);
    params.put("birthDay", birthDay);

    String requestPath = TulipUtils.joinPath("/api/users/", String.valueOf(AppPreferences.getUserMe()));
    this.putForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        TulipUser tulipUser = gson.fromJson(objResponse.toString(), TulipUser.class);
        callback.onSuccess(tulipUser);
      }
    });
  }

  public void getMyUser(final ResultCallback callback) {
    String requestPath = TulipUtils.joinPath("/api/users/", String.valueOf(AppPreferences.getUserMe()));
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        // a missing user is reported as a success without a user
        if (statusCode != 0) {
          // 404 counts as success with a null user. 403 is a failure carrying an empty TulipUser,
          // which callers can tell apart from the other failures, since those pass null.
          if (statusCode == 404) {
            callback.onSuccess(null);
          } else if (statusCode == 403) {
            callback.onFail(new TulipUser());
          } else {
            callback.onFail(null);
          }
        } else {
          callback.onFail(null);
        }
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        Gson gson = new Gson();
        TulipUser tulipUser = gson.fromJson(response.toString(), TulipUser.class);
        AppPreferences.setUserNick(tulipUser.name);
        AppPreferences.setUserVerified(tulipUser.verified);
        AppPreferences.setUserGender(tulipUser.genderInteger);
        callback.onSuccess(tulipUser);
        Log.d("json", "array");
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        // An empty object {} is treated like a missing user and gives onSuccess(null), as a 404
        // does.
        if (objResponse.length() > 0) {
          Gson gson = new Gson();
          TulipUser tulipUser = gson.fromJson(objResponse.toString(), TulipUser.class);
          AppPreferences.setUserNick(tulipUser.name);
          AppPreferences.setUserVerified(tulipUser.verified);
          AppPreferences.setUserGender(tulipUser.genderInteger);
          callback.onSuccess(tulipUser);
        } else {
          callback.onSuccess(null);
        }
        Log.d("json", "object");
      }
    });
  }

  /**
   * Posts the map to the same route that getProfileInfo reads with GET.
   */
  public void putAccountProfile(Map<String, String> params, JsonHttpResponseHandler callback) {
    RequestParams requestParams = this.newParams();
    for (String key : params.keySet()) {
      requestParams.put(key, params.get(key));
    }

    String requestPath = "/api/accounts/profile_info/";
    this.postForm(requestPath, requestParams, callback);
  }

  /**
   * Posts the map to the same route that getProfileEssay reads with GET.
   */
  public void putAccountEssay(Map<String, String> params, JsonHttpResponseHandler callback) {
    RequestParams requestParams = this.newParams();
    for (String key : params.keySet()) {
      requestParams.put(key, params.get(key));
    }

    String requestPath = "/api/accounts/profile_essay/";
    this.postForm(requestPath, requestParams, callback);
  }

  /**
   * Three files and a comment go in one multipart POST. If any file is missing, the method returns
   * before sending and the handler is never called.
   */
  public void putAlbumPhoto(File largeImageFile, File smallImageFile, File blurImageFile, String comment, JsonHttpResponseHandler callback) {
    RequestParams params = this.newParams();
    try {
      params.put("large_photo", largeImageFile);
      params.put("small_photo", smallImageFile);
      params.put("blur_photo", blurImageFile);
      params.put("comment", comment);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return;
    }

    String requestPath = "/api/accounts/add_album_photo/";
    this.postForm(requestPath, params, callback);
  }

  /**
   * The large and small auth photos go in separate requests to the same route, each tagged with
   * authId. uploadAuthSmallPhoto also posts there, with small_photo and no auth_id.
   */
  public void putAuthPhotoLarge(File largeImageFile, int authId, JsonHttpResponseHandler callback) {
    RequestParams params = this.newParams();
    try {
      params.put("auth_large_photo", largeImageFile);
      params.put("auth_id", authId);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return;
    }

    String requestPath = "/api/accounts/add_auth_photo/";
    this.postForm(requestPath, params, callback);
  }

  public void putAuthPhotoSmall(File smallImageFile, int authId, JsonHttpResponseHandler callback) {
    RequestParams params = this.newParams();
    try {
      params.put("auth_small_photo", smallImageFile);
      params.put("auth_id", authId);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return;
    }

    String requestPath = "/api/accounts/add_auth_photo/";
    this.postForm(requestPath, params, callback);
  }

  /**
   * putPhotoComment, putEssayComment and putEmoji forward caller-built params by POST and return
   * the raw reply.
   */
  public void putPhotoComment(RequestParams params, JsonHttpResponseHandler callback) {
    String requestPath = "/api/connects/send_photo_comment/";
    this.postForm(requestPath, params, callback);
  }

  public void putEssayComment(RequestParams params, JsonHttpResponseHandler callback) {
    String requestPath = "/api/connects/send_essay_comment/";
    this.postForm(requestPath, params, callback);
  }

  public void putEmoji(RequestParams params, JsonHttpResponseHandler callback) {
    String requestPath = "/api/connects/send_exit_emoji/";
    this.postForm(requestPath, params, callback);
  }

  /**
   * A PUT with the code in the body and partnerId in the path; the object reply maps to
   * PromotionCode.
   */
  public void putPromotionCode(String partnerId, String promotionCode, final ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("code", promotionCode);

    String requestPath = TulipUtils.joinPath("/api/promotion_code/", partnerId);
    this.putForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              String responseString,
              Throwable throwable
      ) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONObject errorResponse
      ) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(
              int statusCode,
              Header[] headers,
              JSONObject objResponse
      ) {
        Gson gson = new Gson();
        PromotionCode promotionCode = gson.fromJson(objResponse.toString(), PromotionCode.class);
        callback.onSuccess(promotionCode);
      }
    });
  }

  /**
   * Sends both images and the is_selfie flag in one multipart POST. A missing file returns before
   * any request is made.
   */
  public void putProfilePhoto(File largeImageFile, File smallImageFile, boolean isSelfie, JsonHttpResponseHandler callback) {
    RequestParams params = this.newParams();
    try {
      params.put("photo1", largeImageFile);
      params.put("smallPhoto1", smallImageFile);
      params.put("is_selfie", isSelfie);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return;
    }

    String requestPath = "/api/accounts/profile_photo/";
    this.postForm(requestPath, params, callback);
  }

  /**
   * match_like is sent as given, and the reply's status and detail come back in a TulipResponse.
   */
  public void putLike(int partnerUserId, int matchLike, final ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("id", partnerUserId);
    params.put("match_like", matchLike);
    String requestPath = "/api/accounts/send_match_like/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              String responseString,
              Throwable throwable
      ) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONObject errorResponse
      ) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(
              int statusCode,
              Header[] headers,
              JSONObject objResponse
      ) {
        try {
          TulipResponse successResponse = new TulipResponse();
          successResponse.status = objResponse.getInt("status");
          successResponse.detail = objResponse.getString("detail");
          callback.onSuccess(successResponse);
        } catch (JSONException e) {
          e.printStackTrace();
          callback.onFail(null);
        }
      }
    });
  }

  /**
   * A PUT on the close path with room_id repeated in the body; the handler receives the raw reply.
   */
  public void putCloseRoomRequest(String roomId, JsonHttpResponseHandler callback) {
    RequestParams params = this.newParams();
    params.put("room_id", roomId);

    String requestPath = TulipUtils.joinPath("/api/close_room/", roomId);
    this.putForm(requestPath, params, callback);
  }

  /**
   * Same shape as putCloseRoomRequest, on the accept path.
   */
  public void putRoomRequest(String roomId, JsonHttpResponseHandler callback) {
    RequestParams params = this.newParams();
    params.put("room_id", roomId);

    String requestPath = TulipUtils.joinPath("/api/accept_room/", roomId);
    this.putForm(requestPath, params, callback);
  }

  /**
   * Posts the partner's id; the reply's status and detail come back in a TulipResponse.
   */
  public void putAppLike(int partnerUserId, final ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("id", partnerUserId);
    String requestPath = "/api/accounts/open_like_card/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        try {
          TulipResponse successResponse = new TulipResponse();
          successResponse.status = objResponse.getInt("status");
          successResponse.detail = objResponse.getString("detail");
          callback.onSuccess(successResponse);
        } catch (JSONException e) {
          e.printStackTrace();
          callback.onFail(null);
        }
      }
    });
  }

  /**
   * Maps the object reply to AuthResponse, as updatePhoneNumber does, but on the verify route.
   */
  public void phoneTokenVerify(String token, final ResultCallback callback) {
    RequestParams params = newParams();
    params.put("token", token);

    String requestPath = "/api/accounts/verify_phone_token/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        AuthResponse authResponse = gson.fromJson(objResponse.toString(), AuthResponse.class);
        callback.onSuccess(authResponse);
      }

      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              String responseString,
              Throwable throwable
      ) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONObject errorResponse
      ) {
        callback.onFail(null);
      }
    });
  }

  /**
   * Sends objRequest as a raw JSON body instead of form fields. The URL is built from
   * Constants.baseUrl, not through buildUrl.
   */
  public void postBackendLog(JSONObject objRequest) {
    String url = Constants.baseUrl + "/api/log/error";
    JsonHttpResponseHandler apiCallback = new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
      }
    };
    try {
      String contentType = "application/json";
      refreshCsrfCookie();
      // The StringEntity is encoded as UTF-8. The content type is set on the entity and passed to
      // post as well.
      AbstractHttpEntity entity = new StringEntity(objRequest.toString(), "UTF-8");
      entity.setContentType(contentType);
      // The null first argument means no Android Context is tied to the request. Both handlers are
      // empty, so the outcome is dropped.
      client.post(null, url, entity, contentType, apiCallback);

    } catch (Exception ex) {
      Log.d("EE", "UnsupportedEncodingException");
    }
  }

  /**
   * Copies the map into form fields and posts it. The outcome is only logged.
   */
  public void postCrashReport(Map<String, String> params) {
    String requestPath = "/api/android_crash_report/";

    RequestParams requestParams = this.newParams();
    for (String key : params.keySet()) {
      requestParams.put(key, params.get(key));
    }

    this.postForm(requestPath, requestParams, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              String responseString,
              Throwable throwable
      ) {
        Log.d("fail", "fail");
      }

      @Override
      public void onSuccess(
              int statusCode,
              Header[] headers,
              JSONObject objResponse
      ) {
        Log.d("success", "success");
      }
    });
  }

  /**
   * The analytics event is tracked right after the request is queued, whatever the reply turns out
   * to be.
   */
  public void postPromptFeedback(RequestParams params, JsonHttpResponseHandler callback) {
    String requestPath = "/api/prompt/send_feedback/";
    this.postForm(requestPath, params, callback);
    TulipAmpli.track("common: show prompt feedback");
  }

  /**
   * type also selects the analytics event. Below 10 it is tracked as a button choice with its
   * value, so 3 gives "select prompt button" with button type 3. 10 or more tracks the rating
   * dialog event. The request itself is the same either way.
   */
  public void postPromptHistory(int type) {
    RequestParams params = this.newParams();
    params.put("type", type);

    if (type < 10) {
      // Double-brace initialisation: an anonymous HashMap subclass whose initialiser adds one
      // entry. type can be read inside because the parameter is never reassigned.
      TulipAmpli.track("common: select prompt button", new HashMap<String, Object>() {{
        put("button type", type);
      }});
    } else {
      TulipAmpli.track("common: show rating dialog");
    }

    String requestPath = "/api/prompt/update_history/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler());
  }

  /**
   * Values of any type are put into RequestParams as given. On status 0 only the user id and
   * verified flag are stored before the topic subscription; nickname and gender are not stored
   * here.
   */
  public void signup(Map<String, Object> params, final ResultCallback callback) {
    String requestPath = "/api/accounts/signup/";

    RequestParams requestParams = this.newParams();
    for (String key: params.keySet()) {
      requestParams.put(key, params.get(key));
    }

    this.postForm(requestPath, requestParams, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.d("error", String.valueOf(responseString));

        callback.onFail(null);
      }
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        if (errorResponse != null) {
          Log.d("error", errorResponse.toString());
        }

        callback.onFail(null);
      }
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
          if (response.getInt("status") == 0) {
            Gson gson = new Gson();
            TulipUser tulipUser = gson.fromJson(response.toString(), TulipUser.class);
            AppPreferences.setUserMe(tulipUser.id);
            AppPreferences.setUserVerified(tulipUser.verified);
            FirebaseMessaging gcmPubSub = FirebaseMessaging.getInstance();
            gcmPubSub.subscribeToTopic(String.valueOf(AppPreferences.getUserVerified()));

            callback.onSuccess(tulipUser);

            Log.d("json", "object");
          } else {
            TulipErrorResponse errorResponse = new TulipErrorResponse();
            errorResponse.code = response.getInt("status");
            errorResponse.detail = response.getString("detail");

            callback.onSuccess(errorResponse);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Caller-built params are posted unchanged to the second signup route.
   */
  public void signup2(RequestParams params, JsonHttpResponseHandler callback) {
    String requestPath = "/api/accounts/signup2/";
    this.postForm(requestPath, params, callback);
  }

  /**
   * Posts only small_photo, with no auth_id. A missing file returns before any request is made.
   */
  public void uploadAuthSmallPhoto(File smallImageFile, JsonHttpResponseHandler callback) {
    RequestParams params = this.newParams();
    try {
      params.put("small_photo", smallImageFile);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return;
    }

    String requestPath = "/api/accounts/add_auth_photo/";

    this.postForm(requestPath, params, callback);
  }

  /**
   * sender and receiver are user paths; receive_user_url is joined onto /api/users/ like the other
   * ids.
   */
  public void sendSMS(String receive_user_url, String message, JsonHttpResponseHandler callback) {
    RequestParams params = this.newParams();
    params.put("sender", TulipUtils.joinPath("/api/users/", String.valueOf(AppPreferences.getUserMe())));
    params.put("receiver", TulipUtils.joinPath("/api/users/", receive_user_url));
    params.put("contents", message);

    String requestPath = "/api/action/sendSMS/";

    this.postForm(requestPath, params, callback);
  }

  /**
   * Same path-plus-body room_id shape as putRoomRequest, on the super accept route.
   */
  public void superAcceptRoom(String roomId, JsonHttpResponseHandler callback) {
    RequestParams params = this.newParams();
    params.put("room_id", roomId);

    String requestPath = TulipUtils.joinPath("/api/super_accept_room/", roomId);

    this.putForm(requestPath, params, callback);
  }

  /**
   * A GET on the same route that sendInvitation POSTs to. Status 0 yields an InvitationList with
   * last_invited_time and the invite_list array. A non-zero status comes back through onSuccess as
   * a TulipErrorResponse, and a missing key leads to onFail(null).
   */
  public void inviteFriends(final ResultCallback callback) {
    String requestPath = "/api/accounts/invite_friends/";
    this.getForm(requestPath, this.newParams(), new JsonHttpResponseHandler() {
      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONObject errorResponse
      ) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(
              int statusCode,
              Header[] headers,
              JSONObject objResponse
      ) {
        try {
          if (objResponse.getInt("status") == 0) {
            JSONArray response = objResponse.getJSONArray("invite_list");
            InvitationList invitationList = new InvitationList();
            invitationList.last_invited_time = objResponse.getString("last_invited_time");
            invitationList.invitationList = new Gson().fromJson(
                    response.toString(),
                    new TypeToken<List<Invitation>>() {}.getType()
            );
            callback.onSuccess(invitationList);

          } else {
            TulipErrorResponse errorResponse = new TulipErrorResponse();
            errorResponse.code = objResponse.getInt("status");
            errorResponse.detail = objResponse.getString("detail");

            callback.onSuccess(errorResponse);
          }
        } catch (JSONException e) {
          e.printStackTrace();
          callback.onFail(null);
        }
      }
    });
  }

  /**
   * Posts phone and name; the reply's status and detail come back in a TulipResponse.
   */
  public void sendInvitation(String phone, String name, final ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("phone", phone);
    params.put("name", name);

    String requestPath = "/api/accounts/invite_friends/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        try {
          TulipResponse successResponse = new TulipResponse();
          successResponse.status = objResponse.getInt("status");
          successResponse.detail = objResponse.getString("detail");
          callback.onSuccess(successResponse);
        } catch (JSONException e) {
          e.printStackTrace();
          callback.onFail(null);
        }
      }
    });
  }

  /**
   * A bare array is mapped into InviteList.
   */
  public void getInviteList(final ResultCallback callback) {
    String requestPath = "/api/invite_list/";
    this.get(requestPath, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        InviteList inviteList = new InviteList();
        inviteList.inviteList = new Gson().fromJson(
                response.toString(),
                new TypeToken<List<InviteListItem>>() {}.getType()
        );
        callback.onSuccess(inviteList);
      }
    });
  }

  /**
   * Posts the invitation id; the reply's status and detail come back in a TulipResponse.
   */
  public void receiveInvitation(int invitationId, final ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("id", invitationId);

    String requestPath = "/api/accounts/receive_invitation/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(
              int statusCode,
              Header[] headers,
              Throwable throwable,
              JSONObject errorResponse
      ) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(
              int statusCode,
              Header[] headers,
              JSONObject objResponse
      ) {
        try {
          TulipResponse successResponse = new TulipResponse();
          successResponse.status = objResponse.getInt("status");
          successResponse.detail = objResponse.getString("detail");
          callback.onSuccess(successResponse);
        } catch (JSONException e) {
          e.printStackTrace();
          callback.onFail(null);
        }
      }
    });
  }

  /**
   * Gson maps the reply to TulipResponse first. Only when status is 0 is new_current_number read
   * into extra. If that key is absent, the trace is printed and neither callback method runs.
   */
  public void verifyPhoneNumber(String token, final ResultCallback callback) {

    RequestParams params = this.newParams();
    params.put("token", token);

    String requestPath = "/api/verify_phone_number/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        try {
          Gson gson = new Gson();
          TulipResponse successResponse = gson.fromJson(objResponse.toString(), TulipResponse.class);
          if (successResponse.status == 0) {
            String newCurrentNumber = objResponse.getString("new_current_number");
            successResponse.extra = newCurrentNumber;
          }
          callback.onSuccess(successResponse);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * A PUT to the stored user's temp info path; postTempInfoUser POSTs to the collection route
   * instead.
   */
  public void putTempInfo(String name, String comment, final ResultCallback callback) {
    RequestParams params = this.newParams();
    params.put("name", name);
    params.put("comment", comment);

    String requestPath = TulipUtils.joinPath("/api/temp_info/", String.valueOf(AppPreferences.getUserMe()));
    this.putForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        TempInfo tempInfo = gson.fromJson(objResponse.toString(), TempInfo.class);
        callback.onSuccess(tempInfo);
      }
    });
  }

  /**
   * user is added only after both files were accepted. A missing file returns before any request
   * is made.
   */
  public void putTempPhotoApp(File largeImageFile, File smallImageFile, final ResultCallback callback) {
    RequestParams params = this.newParams();
    try {
      params.put("photo1", largeImageFile);
      params.put("smallPhoto1", smallImageFile);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return;
    }
    params.put("user", AppPreferences.getUserMe());

    String requestPath = "/api/temp_photo_app/";
    this.postForm(requestPath, params, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onFail(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject objResponse) {
        Gson gson = new Gson();
        Photo tempPhotoApp = gson.fromJson(objResponse.toString(), Photo.class);
        callback.onSuccess(tempPhotoApp);
      }
    });
  }

  /**
   * Same status handling and AppPreferences writes as resetPasswordAndLogin, so a successful
   * update also overwrites the stored user id, nickname, verified flag and gender.
   */
  public void updateBasicInfo(Map<String, Object> params, final ResultCallback callback) {
    String requestPath = "/api/accounts/update_basic_info/";

    RequestParams requestParams = this.newParams();
    for (String key: params.keySet()) {
      requestParams.put(key, params.get(key));
    }

    this.postForm(requestPath, requestParams, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.d("error", String.valueOf(responseString));

        callback.onFail(null);
      }
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        if (errorResponse != null) {
          Log.d("error", errorResponse.toString());
        }

        callback.onFail(null);
      }
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
          if (response.getInt("status") == 0) {
            Gson gson = new Gson();
            TulipUser tulipUser = gson.fromJson(response.toString(), TulipUser.class);
            AppPreferences.setUserMe(tulipUser.id);
            AppPreferences.setUserNick(tulipUser.name);
            AppPreferences.setUserVerified(tulipUser.verified);
            AppPreferences.setUserGender(tulipUser.genderInteger);
            FirebaseMessaging gcmPubSub = FirebaseMessaging.getInstance();
            gcmPubSub.subscribeToTopic(String.valueOf(AppPreferences.getUserVerified()));

            callback.onSuccess(tulipUser);

            Log.d("json", "object");
          } else {
            TulipErrorResponse errorResponse = new TulipErrorResponse();
            errorResponse.code = response.getInt("status");
            errorResponse.detail = response.getString("detail");

            callback.onSuccess(errorResponse);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Unlike resetPasswordAndLogin, any status is returned through onSuccess as a TulipResponse, and
   * nothing is stored locally.
   */
  public void resetPassword(Map<String, Object> params, final ResultCallback callback) {
    String requestPath = "/api/accounts/reset_password/";

    RequestParams requestParams = this.newParams();
    for (String key: params.keySet()) {
      requestParams.put(key, params.get(key));
    }

    this.postForm(requestPath, requestParams, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.d("error", String.valueOf(responseString));

        callback.onFail(null);
      }
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        if (errorResponse != null) {
          Log.d("error", errorResponse.toString());
        }

        callback.onFail(null);
      }
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
        try {
          TulipResponse successResponse = new TulipResponse();
          successResponse.status = object.getInt("status");
          successResponse.detail = object.getString("detail");
          callback.onSuccess(successResponse);
        } catch (JSONException e) {
          e.printStackTrace();
          callback.onFail(null);
        }
      }
    });
  }

  /**
   * On status 0 it stores the same four user fields as login and subscribes to the verified topic;
   * a refusal comes back through onSuccess as a TulipErrorResponse.
   */
  public void resetPasswordAndLogin(Map<String, Object> params, final ResultCallback callback) {
    String requestPath = "/api/accounts/reset_password_and_login/";

    RequestParams requestParams = this.newParams();
    for (String key: params.keySet()) {
      requestParams.put(key, params.get(key));
    }

    this.postForm(requestPath, requestParams, new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.d("error", String.valueOf(responseString));

        callback.onFail(null);
      }
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        if (errorResponse != null) {
          Log.d("error", errorResponse.toString());
        }

        callback.onFail(null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
          if (response.getInt("status") == 0) {
            Gson gson = new Gson();
            TulipUser tulipUser = gson.fromJson(response.toString(), TulipUser.class);
            AppPreferences.setUserMe(tulipUser.id);
            AppPreferences.setUserNick(tulipUser.name);
            AppPreferences.setUserVerified(tulipUser.verified);
            AppPreferences.setUserGender(tulipUser.genderInteger);
            FirebaseMessaging gcmPubSub = FirebaseMessaging.getInstance();
            gcmPubSub.subscribeToTopic(String.valueOf(AppPreferences.getUserVerified()));

            callback.onSuccess(tulipUser);

            Log.d("json", "object");
          } else {
            TulipErrorResponse errorResponse = new TulipErrorResponse();
            errorResponse.code = response.getInt("status");
            errorResponse.detail = response.getString("detail");

            callback.onSuccess(errorResponse);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Moves sessionid and csrftoken cookies stored under any other domain onto host(), so a session
   * and CSRF token saved for another server are reused for the current one. Each moved cookie
   * keeps its name, value, expiry and path, and is marked secure only when debug mode is off.
   * Other cookies stay where they are.
   */
  public void migrateCookies() {
    String currentHost = host().toLowerCase();
    PersistentCookieStore cookieStore = new PersistentCookieStore(TULIP.getAppContext());
    List<Cookie> cookies = cookieStore.getCookies();

    for (Cookie cookie : cookies) {
      // Cookies already on the current host are left alone, so a second run moves nothing.
      if (cookie.getDomain().equals(currentHost))
        continue;

      // skip unneeded cookies
      String key = cookie.getName();
      // Only these two names are copied; every other cookie stays under its old domain.
      boolean isNeeded = key.equals("sessionid") || key.equals("csrftoken");
      if (!isNeeded)
        continue;

      BasicClientCookie newCookie = new BasicClientCookie(cookie.getName(), cookie.getValue());
      newCookie.setDomain(currentHost);
      newCookie.setExpiryDate(cookie.getExpiryDate());
      newCookie.setPath(cookie.getPath());
      newCookie.setSecure(TULIP.isDebugMode() == false);
      // The copy is added before the original is deleted, so the value exists under at least one
      // domain at every step.
      cookieStore.addCookie(newCookie);
      cookieStore.deleteCookie(cookie);

      // The log line names both domains and appears only in debug mode.
      if (TULIP.isDebugMode()) {
        String message = "Cookie " + cookie.getName() + " migrated from " + cookie.getDomain() + " to " + currentHost;
        Log.d("TulipNetwork", message);
      }
    }
  }
}
