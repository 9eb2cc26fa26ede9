/*
 * Sends multipart form POSTs to pages under URL_BASE and turns the text replies into Gson response
 * objects, option lists or pipe-delimited row maps. Most public methods build a String[][] of
 * key/value pairs and pass it to the four-argument performPost. That method adds stored cookies,
 * uploads any file, follows a Location redirect with a data-less re-post, reads the body and
 * caches replies to data-less requests in DbContext. When the device is offline it returns the
 * cached body for the URL instead of calling out. Cookies from Set-Cookie headers are merged into
 * a JSON list in default SharedPreferences and sent on every later request. sendQueueItem drains
 * queued text and photo items, deleting each from the database only once the server has replied.
 */
package uk.co.ixravio.data.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.SharedPreferenceKeys;
import uk.co.ixravio.helper.PhotoHelper;
import uk.co.ixravio.json.AssetActivityListResponse;
import uk.co.ixravio.json.AssetRegisterResponse;
import uk.co.ixravio.json.AssetTypeListResponse;
import uk.co.ixravio.json.BaseResponse;
import uk.co.ixravio.json.KitbagCategoryResponse;
import uk.co.ixravio.json.KitbagDocumentResponse;
import uk.co.ixravio.json.NewsResponse;

public class ConnectionHelper {
    public static final String URL_ROOT = "portal.example";
    private final String URL_BASE = "portal.example/iPhones/";
    private final String PATH_LOGIN = "Login.aspx";
    private final String PATH_PHOTO_UPLOAD = "uploadPhoto.aspx";
    /**
     * Same page as PATH_GET_JOBS; getJobDetails posts type=9 in the body, while getUserJobs puts
     * the type in the query string.
     */
    private final String PATH_GET_JOB_DETAIL = "getAgentData.aspx";
    private final String PATH_GET_OPTIONS = "getOptions.aspx";
    private final String PATH_GET_JOBS = "getAgentData.aspx";
    private final String PATH_GET_NEWS = "getAppNews.aspx";
    private final String PATH_ASSET_REGISTER = "Asset_RegisterAsset.aspx";
    private final String PATH_ASSET_LIST = "Asset_ListAssetTypes.aspx";
    private final String PATH_ASSET_ACTIVITY_LIST = "Asset_ListActivityTypes.aspx";
    private final String PATH_ASSET_PERFORM_ACTION = "Asset_PerformAction.aspx";
    private final String PATH_CALL_PROCEDURE_GENERIC = "callProcedureGeneric.aspx";
    private final String PATH_PRE_VEHICLE_SEARCH = "getVehicles.aspx";
    /**
     * Serves as the offline response cache keyed by URL and as the store that queued upload items
     * are deleted from once sent.
     */
    private DbContext dbc = null;
    private Context context;

    /**
     * Holds the merged cookie list under PREF_AUTH_COOKIES, so the session survives across
     * instances of this class.
     */
    private SharedPreferences sp = null;
    /**
     * Added to each performPost request when non-null, ahead of the Cookie header built from
     * stored entries.
     */
    private Header authCookie = null;
    private Gson gson = new Gson();

    /**
     * The context is kept for connectivity checks and for PhotoHelper's resizing during queue
     * sends.
     */
    public ConnectionHelper(Context context) {
        this.context = context;
        dbc = new DbContext(context);
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Posts the login form fields, including fixed __VIEWSTATE and __EVENTVALIDATION values, over
     * https; any Set-Cookie from the reply is stored by performPost and sent on later calls.
     */
    public AuthenticationHelper.LoginInfo sendLogin(String username, String password) {
        String[][] data = {
                {"__VIEWSTATE", "/\nwEPDwULLTIwNTU0MjMwNzFkGAEFHl9fQ29udHJvbHNSZXF1aXJlUG9zdEJhY2tLZXlfXxYBBTRjdGwwMCRDb250ZW50UGxhY2VIb2xkZXIxJExvZ2luQ3RybCRMb2dpbkltYWdlQnV0dG9uMogHimHlKPnISRzpVZQaxrYuryE="},
                {"__EVENTVALIDATION", "/wEWBAL8lefVAgKLv56bAgK4/JyxAgKw/fPfA8yU/PjvCBfdzkvFou62Rkxn3N/I"},
                {"ctl00$ContentPlaceHolder1$LoginCtrl$UserName", username},
                {"ctl00$ContentPlaceHolder1$LoginCtrl$Password", password},
                {"ctl00$ContentPlaceHolder1$LoginCtrl$LoginButton", "Log In"}
        };
        String response = performPost(URL_BASE + PATH_LOGIN, data, true);
        AuthenticationHelper.LoginInfo loginInfo = null;

        if (response != null) {
            // A reply containing a DOCTYPE is treated as a failed login and yields null; any other
            // non-null body goes to LoginInfo with the credentials.
            if (response.contains("<!DOCTYPE"))
                return null;
            loginInfo = new AuthenticationHelper.LoginInfo(username, password, response);
        }

        return loginInfo;
    }

    /**
     * No data is posted, so the reply is cached and replayed when offline; yields null for no
     * reply, an empty body or JSON Gson cannot parse.
     */
    public NewsResponse getHomeNews() {
        NewsResponse newsResponse = null;
        try {
            String response = performPost(URL_BASE + PATH_GET_NEWS, null);

            if (response != null) {
                NewsResponse nr = gson.fromJson(response, NewsResponse.class);

                if (nr != null)
                    return nr;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newsResponse;
    }

    /**
     * Data-less request like getHomeNews, so the list is cached and still returned offline; null
     * on no reply or a parse failure.
     */
    public AssetTypeListResponse getAssetTypes() {
        AssetTypeListResponse assetTypeListResponse = null;
        try {
            String response = performPost(URL_BASE + PATH_ASSET_LIST, null);

            if (response != null) {
                AssetTypeListResponse r = gson.fromJson(response, AssetTypeListResponse.class);

                if (r != null)
                    return r;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return assetTypeListResponse;
    }

    /**
     * Same cached, data-less pattern as getAssetTypes, parsed into the activity type list.
     */
    public AssetActivityListResponse getAssetActivityTypes() {
        AssetActivityListResponse assetActivityListResponse = null;
        try {
            String response = performPost(URL_BASE + PATH_ASSET_ACTIVITY_LIST, null);

            if (response != null) {
                AssetActivityListResponse r = gson.fromJson(response, AssetActivityListResponse.class);

                if (r != null)
                    return r;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return assetActivityListResponse;
    }

    /**
     * typeId goes as a decimal string; a null notes value is dropped from the form, because
     * performPost skips pairs whose key or value is null.
     */
    public AssetRegisterResponse registerAsset(int assetTypeId, String notes) {
        AssetRegisterResponse assetRegResponse = null;
        try {
            String[][] data = {
                    {"typeId", assetTypeId + ""},
                    {"notes", notes}
            };
            String response = performPost(URL_BASE + PATH_ASSET_REGISTER, data);

            if (response != null) {
                AssetRegisterResponse r = gson.fromJson(response, AssetRegisterResponse.class);

                if (r != null)
                    return r;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return assetRegResponse;
    }

    /**
     * Returns the server's success flag, and false when there is no reply, the JSON fails to parse
     * or it parses to null; null orderNumber or notes fields are left out of the form.
     */
    public boolean performAssetAction(int assetId, int actionTypeId, String orderNumber, String notes) {
        try {
            String[][] data = {
                    {"assetId", assetId + ""},
                    {"activityId", actionTypeId + ""},
                    {"orderNumber", orderNumber},
                    {"comments", notes}
            };
            String response = performPost(URL_BASE + PATH_ASSET_PERFORM_ACTION, data);

            if (response != null) {
                BaseResponse br = gson.fromJson(response, BaseResponse.class);

                if (br != null)
                    return br.isSuccess();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Text pairs and photos are sent separately and each part is deleted from the database only
     * after a reply, so unsent parts stay stored. The result is false if any part failed, but one
     * photo failing does not stop the later photos.
     */
    public boolean sendQueueItem(UploadQueueItem queueItem) {
        if (queueItem == null)
            return false;

        if (queueItem.getItems().size() == 0)
            return false;

        ArrayList<Postdata> postdatas = new ArrayList<>();
        ArrayList<Postphoto> photodatas = new ArrayList<>();

        // Starts true so a queue holding only photos succeeds unless a photo send fails.
        boolean success = true;

        for (Uploadable u : queueItem.getItems()) {
            if (u instanceof Postdata) {
                postdatas.add((Postdata) u);
            }

            if (u instanceof Postphoto) {
                photodatas.add((Postphoto) u);
            }
        }

        if (postdatas.size() > 0) {
            // Each Postdata becomes one [key, value] row; all rows go in a single POST to the
            // item's server page.
            String[][] data = new String[postdatas.size()][2];

            for (int i = 0; i < postdatas.size(); i++) {
                data[i] = new String[]{postdatas.get(i).getKey(), postdatas.get(i).getValue()};
            }

            String response = performPost(URL_BASE + queueItem.getServerPage(), data);

            if (response != null) {
                Log.d("SEND", response);
                success = true;

                try {
                    BasicServerResponse serverResponse = gson.fromJson(response, BasicServerResponse.class);

                    if (serverResponse != null) {
                        success = serverResponse.isSuccess();
                    }
                } catch (Exception e) {
                    // an unparseable response still counts as sent
                }

                // Only then are the text items removed; a reply with success false leaves them in
                // the database.
                if (success) {
                    dbc.removeAllPostdata(queueItem);
                }
            } else {
                Log.d("SEND", "Response was null...");
                success = false;
            }
        }

        if (photodatas.size() > 0) {
            for (Postphoto pp : photodatas) {
                pp.readExif();
                File photoFile = new File(pp.getFilePath());

                try {
                    // Writes a copy at most 1024 by 1024 under a timestamped name; if resizing
                    // throws, photoFile still points at the original path, which is then sent as
                    // is.
                    photoFile = new File(PhotoHelper.generateResizedImage(pp.getFilePath(), "send_" + System.currentTimeMillis(), "photo", 1024, 1024, context, pp.getPhotoType()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.e("IMAGE", "File to send: " + photoFile.getAbsolutePath());

                // An empty server page falls back to the default uploadPhoto.aspx page.
                String url = TextUtils.isEmpty(queueItem.getServerPage()) ? URL_BASE + PATH_PHOTO_UPLOAD : URL_BASE + queueItem.getServerPage();
                boolean vehicle = false;

                // This flag goes in performPost's https argument, so only the two vehicle upload
                // pages are sent over https and other photo pages use http.
                if ("uploadVehiclePhoto.aspx".equalsIgnoreCase(queueItem.getServerPage()) || "uploadVehiclePhoto2.aspx".equalsIgnoreCase(queueItem.getServerPage()))
                    vehicle = true;

                // On an empty path the photo record is deleted and the method returns false at
                // once, leaving any later photos in this item unsent.
                if (TextUtils.isEmpty(photoFile.getAbsolutePath())) {
                    dbc.removePhotodata(pp);
                    return false;
                }

                String response = performPost(url, pp.toPostdata(), photoFile, vehicle);

                // Any non-null body, including an error page, counts as delivered and deletes the
                // photo record.
                if (response == null)
                    success = false;
                else
                    dbc.removePhotodata(pp);
            }
        }

        return success;
    }

    /**
     * Posts over plain http and returns the raw body, or null on failure.
     */
    public String uploadPhoto(String[][] photoData, String filePath) {
        return performPost(URL_BASE + PATH_PHOTO_UPLOAD, photoData, new File(filePath), false);
    }


    public String getJobDetails(String jobNumber) {
        String[][] jobDetailsData = {
                {"type", "9"},
                {"OrderNumber", jobNumber}
        };
        return performPost(URL_BASE + PATH_GET_JOB_DETAIL, jobDetailsData);
    }

    /**
     * The type is in the query string and no body is posted, so the reply is cached per type
     * value.
     */
    public String getUserJobs(int agentDataType) {
        return performPost(URL_BASE + PATH_GET_JOBS + "?type=" + agentDataType, null);
    }

    public String getPreVehicles(String vehicleReg) {
        String[][] preRegData = {
                {"reg", vehicleReg},
        };

        // The reg value is posted, so this reply is never written to the cache.
        String result = performPost(URL_BASE + PATH_PRE_VEHICLE_SEARCH + "?type=SearchVehicleByReg", preRegData);
        Log.e("getPreVehicles", result + "");
        return result;
    }

    /**
     * Defaults to moving the parameters into the query string, which makes the reply cacheable.
     */
    public String getProcedureCall(String procedureName, List<Pair<String, Object>> parameters) {
        return getProcedureCall(procedureName, parameters, true);
    }

    /**
     * Sends proc plus two parallel JSON arrays. Example: "app_Kitbag_Docs" with
     * [("kitbaglevel","3")] gives proc=app_Kitbag_Docs, keys=["kitbaglevel"], values=["3"]. With
     * usePrePost this becomes
     * ?proc=app_Kitbag_Docs&keys=%5B%22kitbaglevel%22%5D&values=%5B%223%22%5D and no body.
     */
    public String getProcedureCall(String procedureName, List<Pair<String, Object>> parameters, boolean usePrePost) {
        String[][] dataArray;
        String[] keys = null;
        String[] values = null;


        if (parameters != null) {
            keys = new String[parameters.size()];
            values = new String[parameters.size()];

            for (int i = 0; i < parameters.size(); i++) {
                keys[i] = parameters.get(i).first;
                // String.valueOf turns a null value into the text "null" instead of failing.
                values[i] = String.valueOf(parameters.get(i).second);
            }
        }

        ArrayList<String[]> dataList = new ArrayList<>();
        dataList.add(new String[]{"proc", procedureName});

        // With null parameters both arrays are omitted and only proc is sent.
        if (keys != null) {
            dataList.add(new String[]{"keys", gson.toJson(keys)});
        }

        if (values != null) {
            dataList.add(new String[]{"values", gson.toJson(values)});
        }

        dataArray = new String[dataList.size()][2];

        for (int i = 0; i < dataList.size(); i++) {
            dataArray[i] = dataList.get(i);
        }

        String url = URL_BASE + PATH_CALL_PROCEDURE_GENERIC;

        if (usePrePost) {
            String preConvertParams = convertPostdataToQueryString(dataArray);
            // Only if conversion yields an empty string do the pairs stay in the POST body.
            if (!preConvertParams.equals("")) {
                url += "?" + preConvertParams;
                // With no data posted, performPost caches the reply under the full URL.
                dataArray = null;
            }
        }

        return performPost(url, dataArray);
    }

    /**
     * Keys are appended raw and only values are UTF-8 URL-encoded. Example: {{"a","x
     * y"},{"b","1"}} gives "a=x+y&b=1". Null input gives "", and an exception, such as a null
     * value, returns whatever was built before it.
     */
    public static String convertPostdataToQueryString(String[][] postdata) {
        String result = "";

        try {
            if (postdata != null) {
                String qprefix = "";

                for (String[] p : postdata) {
                    result += qprefix + p[0] + "=" + URLEncoder.encode(p[1], "UTF-8");
                    qprefix = "&";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public ArrayList<ServerOption> getOptions(String optionType, String fallbackOptions, String[] appSettingOption) {
        // The optional setting adds its first two elements after colons. Example: "Reasons" with
        // {"x","y"} gives ?type=Reasons:x:y.
        String response = performPost(URL_BASE + PATH_GET_OPTIONS + "?type=" + optionType + (appSettingOption != null ? (":" + appSettingOption[0] + ":" + appSettingOption[1]) : ""), null);

        if (response != null) {
            try {
                ArrayList<ServerOption> options = ServerOption.parseIntoOptionsArray(response);
                // The fallback text is parsed when the reply parses to null or to an empty list,
                // and also when there is no reply at all.
                if (options == null) {
                    options = ServerOption.parseIntoOptionsArray(fallbackOptions);
                } else if (options.size() == 0) {
                    options = ServerOption.parseIntoOptionsArray(fallbackOptions);
                }
                return options;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            try {
                return ServerOption.parseIntoOptionsArray(fallbackOptions);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }


    /**
     * Each reply line containing '|' becomes one map. Only a line with exactly four fields is
     * filled as id, name, competence and expiryDate. Example: "1|Ann|First aid|" splits to three
     * fields, because String.split drops the trailing empty string, so an empty map is added for
     * it. No reply gives null.
     */
    public ArrayList<HashMap<String, String>> getEmployeeCompetenceListOptions(String optionType, String fallbackOptions, String[] appSettingOption) {
        String response = performPost(URL_BASE + PATH_GET_OPTIONS + "?type=" + optionType + (appSettingOption != null ? (":" + appSettingOption[0] + ":" + appSettingOption[1]) : ""), null);

        if (response != null) {
            try {
                String[] lines = response.split("\n");
                ArrayList<HashMap<String, String>> rows = new ArrayList<>();

                if (lines.length > 0) {
                    for (int i = 0; i < lines.length; i++) {
                        if (lines[i].contains("|")) {
                            HashMap<String, String> subRow = new HashMap<>();
                            String[] datarow = lines[i].split("\\|");
                            String[] columns = new String[]{"id", "name", "competence", "expiryDate"};


                            if (datarow.length == 4) {
                                int index = 0;
                                for (String d : datarow) {
                                    subRow.put(columns[index], d);
                                    index++;
                                }
                            }

                            rows.add(subRow);
                        }
                    }
                }

                return rows;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public KitbagDocumentResponse getKitBagDocuments(String clientId) {
        // The client id is concatenated without encoding; nothing is posted, so the reply is
        // cached per client id.
        String url = URL_BASE + "GigaClear_GetKitBagDocuments.aspx?ClientID=" + clientId + "&KitBagDocsAvailableYN=1";

        String response = performPost(url, null);

        KitbagDocumentResponse kitResponse = null;

        try {
            // Gson yields null for a null or empty response, so kitResponse stays null then.
            kitResponse = gson.fromJson(response, KitbagDocumentResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return kitResponse;
    }

    public KitbagCategoryResponse getKitbagDocumentCategories() {
        // No parameters, so only proc goes in the query string and the reply is cached.
        String response = getProcedureCall("app_Kitbag_Level", null);

        KitbagCategoryResponse kitResponse = null;

        try {
            kitResponse = gson.fromJson(response, KitbagCategoryResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return kitResponse;
    }

    public KitbagDocumentResponse getKitbagCategoryDocuments(int level) {
        ArrayList<Pair<String, Object>> nameParams = new ArrayList<Pair<String, Object>>();
        // The level travels as a string inside the JSON values array.
        nameParams.add(new Pair("kitbaglevel", String.valueOf(level)));

        String response = getProcedureCall("app_Kitbag_Docs", nameParams);

        KitbagDocumentResponse kitResponse = null;

        try {
            kitResponse = gson.fromJson(response, KitbagDocumentResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return kitResponse;
    }

    /**
     * The first line supplies the headers and each later line containing '|' becomes a map by
     * position. Missing trailing fields are omitted and extra ones are ignored. Example:
     * "id|name\n1|Ann\n2" gives [{id=1, name=Ann}], because "2" has no pipe and is skipped.
     */
    public static ArrayList<HashMap<String, String>> expandFlatResponse(String flatResponse) {
        ArrayList<HashMap<String, String>> headeredResponse = new ArrayList<>();
        String[] rows = flatResponse.split("\n");

        if (rows.length > 0) {
            ArrayList<String> headers = new ArrayList<>();
            for (String c : rows[0].split("\\|"))
                headers.add(c);

            for (int i = 1; i < rows.length; i++) {
                if (rows[i].contains("|")) {
                    HashMap<String, String> subRow = new HashMap<>();
                    String[] datarow = rows[i].split("\\|");

                    for (int z = 0; z < headers.size(); z++) {
                        if (datarow.length > z)
                            subRow.put(headers.get(z), datarow[z]);
                    }

                    headeredResponse.add(subRow);
                }
            }
        }

        return headeredResponse;
    }

    /**
     * Every key and value gets a trailing '|'. Example: {id=1} gives "id|\n1|", and
     * expandFlatResponse turns that back into {id=1}. Null values come out as the text "null".
     */
    public static String collapseExpandedResponse(HashMap<String, String> row) {
        // collapses a hashmap into a flat response format with headers
        // ignoring order

        String headers = "", data = "";

        for (String key : row.keySet()) {
            headers += key + "|";
            data += row.get(key) + "|";
        }

        return headers + "\n" + data;
    }

    /**
     * Defaults to https with no file.
     */
    public String performPost(String url, String[][] data) {
        return performPost(url, data, true);
    }

    public String performPost(String url, String[][] data, boolean https) {
        return performPost(url, data, null, https);
    }

    /**
     * OkHttp path with the same scheme prefixing and offline cache lookup. Unlike performPost, it
     * caches any non-empty reply, even one to posted data, and it does not store Set-Cookie
     * headers. It returns "" when no response came back and null on an exception.
     */
    public String performOkPost(String url, String[][] data, File photo, boolean https) {
        if (!url.startsWith("http")) {
            if (https)
                url = "https://" + url;
            else
                url = "http://" + url;
        }

        if (!isNetworkAvailable(context)) {
            return dbc.fetchFromCache(url, null);
        }

        String content = "";
        String serverResult = null;

        try {
            RequestBody requestBody = getRequestBody(data, photo);
            Response response = performNetworking(url, requestBody);


            if (response != null)
                serverResult = response.body().string();

            if (serverResult != null)
                content = serverResult;

            if (!content.isEmpty())
                dbc.insertIntoCache(url, content);

            return content;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private MultipartBody getRequestBody(String[][] data, File photo) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                if (data[i][0] != null && data[i][1] != null) {
                    builder.addFormDataPart(data[i][0], data[i][1]);
                }
            }
        }

        if (photo != null) {
            builder.addFormDataPart("file", "file", RequestBody.create(MediaType.parse("image/*"), photo));
        }

        return builder.build();
    }

    private Response performNetworking(String url, RequestBody requestBody) {
        RespAndCall respAndCall = performNetworkingForCall(url, requestBody);
        if (respAndCall != null) {
            return respAndCall.response;
        }
        return null;
    }

    /**
     * Sends as POST when a body is given. The stored cookies are joined into one Cookie header,
     * and the method returns null if execution throws.
     */
    private RespAndCall performNetworkingForCall(String url, RequestBody requestBody) {
        Request.Builder requestBuilder = new Request.Builder()
                .url(url);

        if (requestBody != null) {
            requestBuilder.post(requestBody);
        }

        // Before the first login there is no cookie to send.
        String cookie = getAuthCookiesAsString();
        if (cookie != null)
            requestBuilder.addHeader("Cookie", cookie);

        // A new client with two-minute connect, read and write timeouts is built for each request.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.MINUTES)
                .readTimeout(2, TimeUnit.MINUTES)
                .writeTimeout(2, TimeUnit.MINUTES)
                .build();

        try {
            Call call = client.newCall(requestBuilder.build());
            Response response = call.execute();
            return new RespAndCall(response, call);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Keeps the Call alongside its Response; performNetworking passes on only the response.
     */
    public class RespAndCall {
        public Response response;
        public Call call;

        public RespAndCall(Response response, Call call) {
            this.response = response;
            this.call = call;
        }
    }

    /**
     * Runs the main request path and returns the body with lines joined by "\n", or null if any
     * step throws. Offline it returns the cache entry for the full URL, including any query
     * string.
     */
    public String performPost(String url, String[][] data, File photo, boolean https) {
        if (!url.startsWith("http")) {
            if (https)
                url = "https://" + url;
            else
                url = "http://" + url;
        }

        if (!isNetworkAvailable(context)) {
            return dbc.fetchFromCache(url, null);
        }
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost postRequest = new HttpPost(url);
        String content = "";
        // only requests that post no data are cached
        boolean noDataPosted = true;

        Log.e("URL", url);

        try {
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            // Browser-compatible mode writes the multipart parts the way a browser form post
            // would.
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            try {
                if (authCookie != null) {
                    postRequest.addHeader(authCookie);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (data != null) {
                for (int i = 0; i < data.length; i++) {
                    // Pairs with a null key or value are skipped, so an array whose pairs are all
                    // null still counts as no data and its reply gets cached.
                    if (data[i][0] != null && data[i][1] != null) {
                        multipartEntityBuilder.addTextBody(data[i][0], data[i][1]);

                        Log.e("POSTDATA", data[i][0]);

                        if (noDataPosted) {
                            noDataPosted = false;
                        }
                    }
                }
            }


            if (photo != null) {
                // Sent as part "file"; FileBody takes the filename from the file itself.
                multipartEntityBuilder.addPart("file", new FileBody(photo));
                Log.e("Photo", new FileBody(photo).getFilename());
            }

            postRequest.setEntity(multipartEntityBuilder.build());
            // Automatic redirects are off so the Location header reaches the code below and
            // cookies on the redirect reply are stored.
            postRequest.getParams().setParameter("http.protocol.handle-redirects", false);
            String cookie = getAuthCookiesAsString();// this is the cookie returned on the login
            if (cookie != null) {
                final String finalCookie = cookie;
                postRequest.addHeader(new Header() {
                    @Override
                    public String getName() {
                        return "Cookie";
                    }

                    @Override
                    public String getValue() {
                        return finalCookie;
                    }

                    @Override
                    public HeaderElement[] getElements() throws ParseException {
                        return null;
                    }
                });
            }
            HttpResponse response = httpClient.execute(postRequest);
            // Cookies are merged before any redirect is followed, so the follow-up request already
            // carries them.
            Header[] cookies = response.getHeaders("Set-Cookie");

            if (cookies.length > 0) {
                setAuthCookies(cookies);
            }

            Header[] redirects = response.getHeaders("Location");

            if (redirects.length > 0) {
                String location = redirects[0].getValue();

                // A Location already containing URL_BASE is not followed and its body is returned.
                // Otherwise "/iPhones/" is removed and URL_BASE is put in front, so
                // "/iPhones/Login.aspx" becomes URL_BASE + "Login.aspx".
                if (!TextUtils.isEmpty(location) && !location.contains(URL_BASE)) {
                    String redirectUrl = location.replace("/iPhones/", "");
                    redirectUrl = URL_BASE + redirects[0].getValue().replace("/iPhones/", "");

                    // The follow-up is made over https, so that is the URL compared.
                    if (("https://" + redirectUrl).equals(url)) {
                        // The marker is returned as if it were a body, so callers that only check
                        // for null treat it as a reply.
                        return "INFINITE_REDIRECT_ERROR";
                    }

                    // The follow-up goes over https with no data, so its reply is cached.
                    return performPost(redirectUrl, null);
                }
            }

            if (response != null) {
                Log.e("RESPONSE", response.getStatusLine().getStatusCode() + "");
                // The body is decoded as UTF-8; the newline after the last line is dropped.
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), Charset.forName("utf-8")));
                String line = "";
                String sep = "";
                while ((line = reader.readLine()) != null) {
                    content += sep + line;
                    sep = "\n";
                }
                reader.close();
            }

            if (noDataPosted && !content.isEmpty()) {
                dbc.insertIntoCache(url, content);
            }

            return content;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private HttpClient getHttpClient(HttpParams params) {
        return null;
    }

    /**
     * Each header's first name=value segment, before any ';', is merged by name. Example:
     * "sid=abc; path=/" sets sid to abc, replacing an existing sid or appending a new entry. A
     * later header in the same batch with the same name overwrites the earlier value, and the
     * whole list is then saved.
     */
    public void setAuthCookies(Header[] cookies) {
        ArrayList<CookieEntry> existingEntries = getAuthCookies();
        boolean addNew = false;

        for (Header cookie : cookies) {
            String[] parts = cookie.getValue().split(";");
            String[] part = null;

            if (parts.length > 1) {
                part = parts[0].split("=");
            } else {
                part = cookie.getValue().split("=");
            }

            if (part.length > 1) {
                addNew = true;
                for (int z = 0; z < existingEntries.size(); z++) {
                    CookieEntry ce = existingEntries.get(z);
                    if (ce.getName().equals(part[0])) {
                        addNew = false;
                        ce.setValue(part[1]);
                    }
                }

                if (addNew)
                    existingEntries.add(new CookieEntry(part[0], part[1]));
            }
        }

        saveCookieToSharedPreferences(existingEntries);
    }

    private void saveCookieToSharedPreferences(ArrayList<CookieEntry> cookies) {
        try {
            String cookieString = gson.toJson(cookies);
            // commit writes synchronously, so the next getAuthCookies call sees the merged list.
            sp.edit().putString(SharedPreferenceKeys.PREF_AUTH_COOKIES, cookieString).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Always returns a list, empty when nothing is stored. A value that is not a JSON array but
     * contains ';' is read as "name=value;name=value" pairs and saved back as JSON; without ';' it
     * is dropped.
     */
    public ArrayList<CookieEntry> getAuthCookies() {
        ArrayList<CookieEntry> cookies = new ArrayList<>();
        String cookieJson = sp.getString(SharedPreferenceKeys.PREF_AUTH_COOKIES, null);

        if (cookieJson != null && !cookieJson.equals("")) {
            try {
                CookieEntry[] cookieArray = gson.fromJson(cookieJson, CookieEntry[].class);

                if (cookieArray != null)
                    cookies = new ArrayList<>(Arrays.asList(cookieArray));
            } catch (Exception e) {
                // stored value may be a plain "name=value;name=value" cookie string
                if (cookieJson.contains(";")) {
                    String[] rawCookies = cookieJson.split(";");

                    for (String rawC : rawCookies) {
                        if (rawC.contains("=")) {
                            String[] cParts = rawC.split("=");
                            cookies.add(new CookieEntry(cParts[0], cParts[1]));
                        }
                    }

                    saveCookieToSharedPreferences(cookies);
                } else {
                    e.printStackTrace();
                }
            }
        }

        return cookies;
    }

    /**
     * Joins the entries as name=value with ';' and no space. Returns null rather than "" when
     * nothing is stored, so callers add no Cookie header.
     */
    public String getAuthCookiesAsString() {

        ArrayList<CookieEntry> existingCookies = getAuthCookies();
        String sendCookie = null;

        if (existingCookies.size() > 0) {
            sendCookie = "";
            String prefix = "";
            for (int i = 0; i < existingCookies.size(); i++) {
                sendCookie += prefix + existingCookies.get(i).getName() + "=" + existingCookies.get(i).getValue();
                prefix = ";";
            }
        }

        return sendCookie;
    }

    /**
     * True only when an active network reports connected; both post methods check this to choose
     * between the cache and the network.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Name/value pair that Gson writes to and reads from the stored cookie JSON.
     */
    private class CookieEntry {
        private String name = "";
        private String value = "";

        public CookieEntry(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }


}
