/*
 * STAND-IN SERVER. The university's attendance server can't be had here, so this small program
 * replaces it for runs and tests: JDK com.sun.net.httpserver on 127.0.0.1, answering every endpoint
 * that the app calls from its own data file (stubs/data.json) and the request. Every request field
 * is decrypted and every reply encrypted with the app's own kisa. It answers for the year and
 * semester asked; beacon attendance it records lives in memory until the server stops.
 */
package com.welmevik.wsu_abookn.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welmevik.wsu_abookn.kisa;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    /** The port of the app's chserver and chserver_new strings. */
    public static final int PORT = 8093;
    static final String[] DEPT_KEYS = {"HK_Y", "HK_S", "U_CAMPUS", "U_CAMPUS_C", "U_DAEHAK", "U_DAEHAK_C", "U_DEPT", "U_DEPT_C",
            "U_MAJOR", "U_MAJOR_C", "U_GB", "U_GB_C", "U_STATUS", "U_STATUS_C", "U_GRD", "U_CLS", "U_JIK", "U_JIK_C", "U_DN"};
    static final String[] STUDENT_KEYS = {"EU_NUM", "HK_Y", "HK_S", "U_NM", "M_ID", "U_CAMPUS", "U_CAMPUS_C", "U_DAEHAK", "U_DAEHAK_C",
            "U_DEPT_C", "U_DEPT", "U_MAJOR", "U_MAJOR_C", "U_DN", "U_GRD", "U_CLS", "U_GB", "U_GB_C", "U_JIK", "U_JIK_C", "U_STATUS",
            "U_STATUS_C", "U_CHG_DATE", "U_BOJIK", "U_JIDO", "U_BIRTH", "U_PH", "U_EM", "U_SEX", "U_SEX_C", "U_NA", "U_NA_C", "U_PT",
            "U_SS", "U_SG_CNT", "U_PRE_CHULMI_CNT", "U_CHULMI_CNT", "U_ETC_1", "U_ETC_2", "U_ETC_3", "U_ETC_4", "U_ETC_5", "E_U_I_T", "JIDO_NAME"};
    /** Mark letters of data.json and the reply keys they are summed into. */
    static final String MARKS = "ALXEGN";
    static final String[] MARK_KEYS = {"ATTEND", "LATE", "ABSENT", "EARLY", "GONG", "NONE"};
    static StandInServer running;

    final kisa shinc = new kisa();
    final JSONObject data;
    final Map<String, String> sessions = new HashMap<String, String>();
    final HttpServer server;

    StandInServer() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "data.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a fresh server (its data as in the file, no sessions), stopping the one before. */
    public static synchronized void restart() throws IOException, JSONException {
        stopRunning();
        running = new StandInServer();
    }

    public static synchronized void stopRunning() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    public static void main(String[] args) throws Exception {
        restart();
        System.out.println("Stand-in university server on http://127.0.0.1:" + PORT + "/ (Ctrl-C stops it)");
    }

    void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String path = ex.getRequestURI().getPath();
        String reply;
        try {
            synchronized (this) {
                reply = answer(path.substring(path.indexOf('/') + 1), form, ex);
            }
        } catch (JSONException e) {
            reply = shinc.sencrypt("{\"base\":{\"msg\":\"Error\",\"xmsg\":\"Error\"}}");
        }
        if (reply == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    String answer(String endpoint, Map<String, String> form, HttpExchange ex) throws IOException, JSONException {
        switch (endpoint) {
            case "b_login":
                return login(field(form, "ikey"), ex);
            case "e_a_dept_grade_status":
            case "e_a_student_list":
                if (!sessions.containsKey(sessionCookie(ex))) {
                    return shinc.sencrypt(base("msg", "NoAuth").toString());
                }
                JSONObject req = field(form, "ikey");
                return shinc.sencrypt(base("msg", "OK").put("result", endpoint.equals("e_a_student_list") ? students(req) : deptGradeStatus(req)).toString());
            case "e_a_dvc_info_nosession":
                return shinc.sencrypt(base("msg", "OK").put("result", devices(field(form, "ikey").getJSONArray("userid"))).toString());
            case "en_p_honam_jido_damdang_list":
                return shinc.sencrypt(base("xmsg", "Ok").put("result", advisors(shinc.sdecrypt(form.getOrDefault("en_key", "")))).toString());
            case "e_d_new/simple_chulseokbu_kind":
                JSONObject reply = new JSONObject().put("xidedu", new JSONObject().put("xmsg", "Ok"));
                return shinc.sencrypt(reply.put("result", attendance(field(form, "key").getJSONArray("dridList"))).toString());
            case "nos/saveresearchresult":
                return beacon(form.getOrDefault("nos_param1", ""), form.getOrDefault("nos_param2", ""));
            default:
                return null;
        }
    }

    JSONObject field(Map<String, String> form, String name) throws IOException, JSONException {
        return new JSONObject(shinc.sdecrypt(form.getOrDefault(name, "")));
    }

    static JSONObject base(String key, String value) throws JSONException {
        return new JSONObject().put("base", new JSONObject().put(key, value));
    }

    static String sessionCookie(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.<String>emptyList())) {
            for (String cookie : header.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("XIDSESSION")) {
                    return kv[1];
                }
            }
        }
        return "";
    }

    static JSONObject find(JSONArray rows, String key, String value) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optString(key).equals(value)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    String login(JSONObject req, HttpExchange ex) throws IOException, JSONException {
        String id = req.optString("userid");
        JSONObject user = find(data.getJSONArray("users"), "userid", id);
        if (user == null || !user.getString("password").equals(req.optString("usernm"))) {
            return shinc.sencrypt(base("msg", "LoginFail").toString());
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, id);
        ex.getResponseHeaders().add("Set-Cookie", "XIDSESSION=" + session + "; Path=/");
        JSONArray subjects = new JSONArray();
        JSONArray allSubjects = data.getJSONArray("subjects");
        for (int i = 0; i < allSubjects.length(); i++) {
            JSONObject subject = allSubjects.getJSONObject(i);
            if (subject.getString("professor").equals(id)) {
                JSONArray classes = subject.getJSONArray("classes");
                for (int k = 0; k < classes.length(); k++) {
                    subjects.put(new JSONObject().put("sdcode", subject.getString("sdcode")).put("sdname", subject.getString("sdname")).put("scode", classes.getString(k)));
                }
            }
        }
        // A professor's timetable is the classes he teaches, a student's those he attends.
        JSONArray timetable = new JSONArray();
        JSONArray rows = data.getJSONArray("timetable");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            JSONObject marks = data.getJSONObject("marks").optJSONObject(row.getString("sugang_code"));
            if (row.getString("professor_id").equals(id) || (marks != null && marks.has(id))) {
                timetable.put(row);
            }
        }
        JSONObject result = new JSONObject()
                .put("user", new JSONObject().put("userid", id).put("usernm", user.getString("usernm")).put("sgubun", user.getString("sgubun")).put("deptnm", user.getString("deptnm")))
                .put("subjects", subjects).put("timetable", timetable);
        return shinc.sencrypt(base("msg", "OK").put("result", result).toString());
    }

    /** One row per distinct department, grade and status of the students. */
    JSONArray deptGradeStatus(JSONObject req) throws JSONException {
        Map<String, JSONObject> rows = new LinkedHashMap<String, JSONObject>();
        JSONArray students = data.getJSONArray("students");
        for (int i = 0; i < students.length(); i++) {
            JSONObject s = students.getJSONObject(i);
            String key = s.getString("U_DEPT_C") + "/" + s.getString("U_GRD") + "/" + s.getString("U_STATUS_C");
            if (!rows.containsKey(key)) {
                JSONObject row = new JSONObject();
                for (String k : DEPT_KEYS) {
                    row.put(k, s.optString(k));
                }
                rows.put(key, row.put("HK_Y", req.optString("hk_y")).put("HK_S", req.optString("hk_s")));
            }
        }
        return new JSONArray(rows.values());
    }

    /** The students of dept (U_DEPT_C) and grd (U_GRD), of status_c unless that is "0". */
    JSONArray students(JSONObject req) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray students = data.getJSONArray("students");
        String status = req.optString("status_c");
        for (int i = 0; i < students.length(); i++) {
            JSONObject s = students.getJSONObject(i);
            if (!s.getString("U_DEPT_C").equals(req.optString("dept")) || !s.getString("U_GRD").equals(req.optString("grd"))
                    || !(status.equals("0") || s.getString("U_STATUS_C").equals(status))) {
                continue;
            }
            JSONObject row = new JSONObject();
            for (String k : STUDENT_KEYS) {
                row.put(k, s.optString(k));
            }
            // Per class of the student: 0.2 to 0.25 of absences is "about to fall short", above 0.25 short.
            int classes = 0, pre = 0, fallen = 0;
            Iterator<String> codes = data.getJSONObject("marks").keys();
            while (codes.hasNext()) {
                String marks = data.getJSONObject("marks").getJSONObject(codes.next()).optString(s.getString("M_ID"), null);
                if (marks != null) {
                    classes++;
                    float ratio = marks.isEmpty() ? 0 : (float) count(marks, 'X') / marks.length();
                    if (ratio > 0.25F) {
                        fallen++;
                    } else if (ratio >= 0.2F) {
                        pre++;
                    }
                }
            }
            JSONObject advisor = find(data.getJSONArray("users"), "userid", s.optString("U_JIDO"));
            row.put("EU_NUM", Integer.toString(result.length() + 1)).put("HK_Y", req.optString("hk_y")).put("HK_S", req.optString("hk_s"))
                    .put("U_SG_CNT", Integer.toString(classes)).put("U_PRE_CHULMI_CNT", Integer.toString(pre)).put("U_CHULMI_CNT", Integer.toString(fallen))
                    .put("JIDO_NAME", advisor == null ? "" : advisor.getString("usernm"));
            result.put(row);
        }
        return result;
    }

    static int count(String marks, char mark) {
        int n = 0;
        for (char c : marks.toCharArray()) {
            if (c == mark) {
                n++;
            }
        }
        return n;
    }

    JSONArray devices(JSONArray ids) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            String kind = data.getJSONObject("devices").optString(ids.getString(i), null);
            if (kind != null) {
                result.put(new JSONObject().put("M_ID", ids.getString(i)).put("DVC_GB", kind));
            }
        }
        return result;
    }

    /** The names of the comma-joined user ids, sent bare or as {"alfa": ...}. */
    JSONArray advisors(String ids) throws JSONException {
        if (ids.startsWith("{")) {
            ids = new JSONObject(ids).optString("alfa");
        }
        JSONArray result = new JSONArray();
        for (String id : ids.split(",")) {
            JSONObject user = find(data.getJSONArray("users"), "userid", id.trim());
            if (user != null) {
                result.put(new JSONObject().put("sugang_student_id", user.getString("userid")).put("sugang_student_name", user.getString("usernm")));
            }
        }
        return result;
    }

    /** One row per student of the classes, the marks of those classes summed. */
    JSONArray attendance(JSONArray classCodes) throws JSONException {
        Map<String, int[]> sums = new LinkedHashMap<String, int[]>();
        for (int i = 0; i < classCodes.length(); i++) {
            JSONObject marks = data.getJSONObject("marks").optJSONObject(classCodes.getString(i));
            if (marks == null) {
                continue;
            }
            Iterator<String> ids = marks.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                int[] sum = sums.computeIfAbsent(id, k -> new int[MARKS.length() + 1]);
                for (char c : marks.getString(id).toCharArray()) {
                    sum[MARKS.indexOf(c)]++;
                    sum[MARKS.length()]++;
                }
            }
        }
        JSONArray result = new JSONArray();
        for (Map.Entry<String, int[]> e : sums.entrySet()) {
            JSONObject s = find(data.getJSONArray("students"), "M_ID", e.getKey());
            JSONObject row = new JSONObject().put("SUGANG_STUDENT_ID", e.getKey()).put("SUGANG_STUDENT_NAME", s.getString("U_NM"))
                    .put("SUGANG_DEPARTMENT_NAME", s.getString("U_DEPT")).put("SUGANG_DEPARTMENT_CODE", s.getString("U_DEPT_C"))
                    .put("HAK", s.getString("U_GRD")).put("T_COUNT", Integer.toString(e.getValue()[MARKS.length()]));
            for (int k = 0; k < MARK_KEYS.length; k++) {
                row.put(MARK_KEYS[k], Integer.toString(e.getValue()[k]));
            }
            result.put(row);
        }
        return result;
    }

    /**
     * nos_param2 is NEWBEACON-(sencrypt of "id-yyyyMMddHHmmss")-(beacon key); the key names a
     * class of the timetable, and the student gets an attendance mark in it. Plain text reply.
     */
    String beacon(String key, String param) throws IOException, JSONException {
        int last = param.lastIndexOf('-');
        if (!param.startsWith("NEWBEACON-") || last < 10 || !param.substring(last + 1).equals(key)) {
            return "FAIL bad parameter\n";
        }
        String plain = shinc.sdecrypt(param.substring(10, last));
        int dash = plain.lastIndexOf('-');
        JSONObject row = find(data.getJSONArray("timetable"), "sugang_week_info_num", key);
        if (dash < 1 || row == null) {
            return "FAIL unknown beacon or user\n";
        }
        String id = plain.substring(0, dash);
        JSONObject marks = data.getJSONObject("marks").getJSONObject(row.getString("sugang_code"));
        marks.put(id, marks.optString(id) + "A");
        System.out.println("출석 기록: " + id + " " + row.getString("sugang_code") + " " + plain.substring(dash + 1));
        return "OK " + id + " " + row.getString("sugang_code") + "\n";
    }
}
