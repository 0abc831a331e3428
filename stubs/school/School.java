// A stand-in for the school's server, used by the tests: the school's data (read from seed.json) and the
// answer to every request of server-protocol.md, with the state those requests change. Not part of the app.
package school;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class School {
    static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    // Sending sends its dates as year-month-day hour:minute, not zero-padded ("2025-3-7 9:5").
    static final DateTimeFormatter SENT_FMT = DateTimeFormatter.ofPattern("u-M-d H:m");
    static final Pattern RELATIVE = Pattern.compile("\"(now|([+-]\\d+)([dhm]))\"");

    // The keys of a note as "4 sapp" answers it (AttachID, RChoice and RText come from the student's reply).
    static final String[] NOTE_KEYS = {"NotId", "NotTitleAr", "NotTitleEn", "NotUdate", "NotImgUrl", "Ord", "NotTextAr",
            "NotTextEn", "NotTypId", "NotDetalis", "NotState", "NotCdate", "UsrFullNameAr", "IsAttachment", "IsChoices",
            "IsDebatable", "IsPrivateMsgAllow", "IsText", "DStartDate", "DEndDate", "RChoiceID", "REndDate", "Is_Editable"};

    // How many arguments follow the count field of each request ("type code").
    static final Map<String, Integer> ARGS = new HashMap<>();
    static {
        String[] table = {"10 sbu", "1", "10 sourw", "1", "3 saapp", "1", "4 sapp", "4", "8 up", "4", "4 slogin", "2",
                "4 tlogin", "2", "4 stype", "1", "4 sgapp", "1", "4 ssapp", "1", "7 n100", "0", "4 spapp", "3",
                "4 snins", "1", "7 n110", "1", "7 n108", "2", "7 n102", "3", "7 n103", "3", "7 n105", "1",
                "7 n106", "1", "7 n109", "2"};
        for (int i = 0; i < table.length; i += 2)
            ARGS.put(table[i], Integer.valueOf(table[i + 1]));
    }

    final JSONObject config, company;
    final List<JSONObject> works, fields, messages;
    final Map<String, JSONObject> students, levels, teachers, optionSets, notes;
    final Map<String, JSONObject> replies = new HashMap<>();   // "note/student" -> {RText, RChoice, RAttach}
    final Map<String, String> received = new HashMap<>();      // "note/student" -> DateRes
    final Map<String, byte[]> files = new HashMap<>();         // served path ("/images/logo.png") -> bytes

    School(Path dir) throws IOException, JSONException {
        // Relative dates ("-1d", "+2d", "-5h", "-30m", "now") are fixed against the time the server starts.
        LocalDateTime start = LocalDateTime.now().withNano(0);
        Matcher m = RELATIVE.matcher(new String(Files.readAllBytes(dir.resolve("seed.json")), StandardCharsets.UTF_8));
        StringBuffer text = new StringBuffer();
        while (m.find()) {
            LocalDateTime d = start;
            if (m.group(2) != null) {
                long n = Long.parseLong(m.group(2));
                d = m.group(3).equals("d") ? start.plusDays(n) : m.group(3).equals("h") ? start.plusHours(n) : start.plusMinutes(n);
            }
            m.appendReplacement(text, "\"" + d.format(FMT) + "\"");
        }
        m.appendTail(text);
        JSONObject seed = new JSONObject(text.toString());

        config = seed.getJSONObject("config");
        company = seed.getJSONObject("company");
        works = list(seed.getJSONArray("works"));
        fields = list(seed.getJSONArray("fields"));
        students = byId(seed.getJSONArray("students"), "CtrId");
        levels = byId(seed.getJSONArray("levels"), "GudLevelId");
        teachers = byId(seed.getJSONArray("teachers"), "usr_id");
        optionSets = byId(seed.getJSONArray("optionSets"), "OpID");
        notes = new LinkedHashMap<>();
        for (JSONObject n : list(seed.getJSONArray("notes")))
            addNote(n);
        for (JSONObject r : list(seed.getJSONArray("replies")))
            reply(r.getString("note"), r.getString("student")).put("RText", r.getString("RText"))
                    .put("RChoice", r.getString("RChoice")).put("RAttach", r.getString("RAttach"));
        for (JSONObject r : list(seed.getJSONArray("received")))
            received.put(r.getString("note") + "/" + r.getString("student"), r.getString("DateRes"));
        messages = new ArrayList<>();
        for (JSONObject msg : list(seed.getJSONArray("messages")))
            messages.add(message(msg.getString("NotID"), msg.getInt("Ord"), msg.getString("UserID"),
                    msg.getString("CtrID"), msg.getString("Msg"), msg.getString("Cdate")));
        JSONObject served = seed.getJSONObject("files");
        for (Iterator<String> it = served.keys(); it.hasNext(); ) {
            String path = it.next();
            files.put(path, Files.readAllBytes(dir.resolve("files").resolve(served.getString(path))));
        }
    }

    // ---------------------------------------------------------------- requests

    /** The answer to an encrypted GET or postData request, or null for a request this server does not know. */
    synchronized JSONArray answer(String request, String[] a) throws JSONException {
        Integer count = ARGS.get(request);
        if (count == null || count != a.length)
            return null;
        switch (request) {
            case "10 sbu": return new JSONArray().put(company);
            case "10 sourw": return new JSONArray(works);
            case "3 saapp": return new JSONArray(fields);
            case "4 sapp": return studentNotes(Integer.parseInt(a[1]), a[2], a[3]);
            case "8 up": return changePassword(a[0], a[1], a[2]);
            case "4 slogin": return studentLogin(a[0], a[1]);
            case "4 tlogin": return teacherLogin(a[0], a[1]);
            case "4 stype": return pick(fields, "NotTypId", "TypeId", "NotTypNameAr", "TypeNameAr");
            case "4 sgapp": return pick(levels.values(), "GudLevelId", "GudLevelId", "GudName", "GudName");
            case "4 ssapp": return levelStudents(a[0]);
            case "7 n100": return readySets();
            case "4 spapp": return sentList(a[0], Integer.parseInt(a[1]), Integer.parseInt(a[2]));
            case "4 snins": return deliveryStatus(a[0]);
            case "7 n110": return discussionCheck(a[0]);
            case "7 n108": return messagesAfter(a[0], Integer.parseInt(a[1]));
            case "7 n102": return storeReply(a[0], a[1], "RText", a[2]);
            case "7 n103": return storeReply(a[0], a[1], "RChoice", a[2]);
            case "7 n105": return setOptions(a[0]);
            case "7 n106": return res(notes.containsKey(a[0]) && before(notes.get(a[0]).get("REndDate")) ? "yes" : "no");
            case "7 n109": return storedReply(a[0], a[1]);
        }
        return null;
    }

    /** POST uploadFile, data1 = student, type ("1"), note, new file name: the file becomes the student's reply attachment. */
    synchronized JSONArray upload(String[] f, byte[] file) throws JSONException {
        String why = replyRefusal(f[0], f[2]);
        if (why != null)
            return res(why);
        files.put("/attachments/" + f[3], file);
        reply(f[2], f[0]).put("RAttach", f[3]);
        return res("done");
    }

    /**
     * POST rnd_gzip2, data1 = Sending's 20 fields: 0 title, 1 text, 2 English title (""), 3 English text (""),
     * 4 note type, 5 note state (0), 6 teacher id, 7 recipients [{gud_lev_id, gud_anl_id, ...}] (a level = all its
     * students), 8 choices, 9 text reply, 10 file reply, 11 discussion ("1"/"0"), 12 private messages ("0"),
     * 13 discussion start, 14 discussion end, 15 option set ("0" none, "-1" the typed options of field 18, else a
     * ready set's OpID), 16 editable ("0"), 17 reply end date, 18 typed options [{k_option_value}], 19 file name ("" none).
     */
    synchronized JSONArray send(String[] f, byte[] file) throws JSONException {
        JSONObject teacher = teachers.get(f[6]);
        if (teacher == null || teacher.getInt("usr_state") != 0)
            return res("حساب المعلم غير مفعل");
        if (fieldName(f[4]).isEmpty())
            return res("نوع الإشعار غير موجود");
        JSONArray recipients = new JSONArray(f[7]);
        if (recipients.length() == 0)
            return res("حدد مستقبلا واحدا على الأقل");
        for (int i = 0; i < recipients.length(); i++) {
            JSONObject r = recipients.getJSONObject(i);
            if (!levels.containsKey(r.optString("gud_lev_id")) && !students.containsKey(r.optString("gud_anl_id")))
                return res("مستقبل غير موجود");
        }
        String setId = f[15];
        if (setId.equals("-1")) {
            JSONArray typed = new JSONArray(f[18]);
            List<String> values = new ArrayList<>();
            for (int i = 0; i < typed.length(); i++)
                values.add(typed.getJSONObject(i).getString("k_option_value"));
            setId = String.valueOf(100 + optionSets.size());
            optionSets.put(setId, new JSONObject().put("OpID", setId).put("OptValues", String.join(" / ", values))
                    .put("values", new JSONArray(values)).put("ready", false));
        } else if (!setId.equals("0") && !optionSets.containsKey(setId)) {
            return res("مجموعة الخيارات غير موجودة");
        }
        int ord = 0, id = 0;
        for (JSONObject n : notes.values()) {
            ord = Math.max(ord, n.getInt("Ord"));
            id = Math.max(id, Integer.parseInt(n.getString("NotId")));
        }
        String now = LocalDateTime.now().format(FMT);
        JSONObject n = new JSONObject()
                .put("NotId", String.valueOf(id + 1)).put("Ord", ord + 1).put("sender", f[6])
                .put("NotTitleAr", f[0]).put("NotTextAr", f[1]).put("NotTitleEn", f[2]).put("NotTextEn", f[3])
                .put("NotTypId", f[4]).put("NotState", Integer.parseInt(f[5])).put("NotCdate", now).put("NotUdate", now)
                .put("recipients", recipients).put("IsChoices", f[8].equals("1")).put("IsText", f[9].equals("1"))
                .put("IsAttachment", f[10].equals("1")).put("IsDebatable", f[11].equals("1"))
                .put("IsPrivateMsgAllow", f[12].equals("1")).put("DStartDate", sentDate(f[13]))
                .put("DEndDate", sentDate(f[14])).put("RChoiceID", setId).put("Is_Editable", f[16].equals("1"))
                .put("REndDate", sentDate(f[17]))
                .put("NotImgUrl", f[19].isEmpty() ? JSONObject.NULL : "~/images/not_img/" + f[19]);
        if (!f[19].isEmpty())
            files.put("/images/not_img/" + f[19], file);
        addNote(n);
        return res("done");
    }

    /**
     * SignalR SendMessage: stores the message and gives null, or gives why it was not stored. Ord is unique
     * across ALL discussion messages, not per note: the app's TABLE_Discussion has k_D_Ord UNIQUE over all notes.
     */
    synchronized String hubMessage(String prefix, String userId, String senderId, String noteId, String text)
            throws JSONException {
        int end = prefixEnd(prefix);
        if (end < 0 || end != prefix.length())
            return "رمز المدرسة غير صحيح";
        String why = discussionClosed(notes.get(noteId));
        if (why != null)
            return why;
        int ord = 0;
        for (JSONObject msg : messages)
            ord = Math.max(ord, msg.getInt("Ord"));
        messages.add(message(noteId, ord + 1, userId, senderId, text, LocalDateTime.now().format(FMT)));
        return null;
    }

    /**
     * DataSync.buildPrefix: digit f (1..5), f-1 digits, the CoID, 6-f digits. Gives where the prefix ends
     * (6 + length of the CoID), or -1 when the text does not start with such a prefix.
     */
    int prefixEnd(String s) throws JSONException {
        String coId = config.getString("notGenID");
        int end = 6 + coId.length();
        if (s == null || s.length() < end)
            return -1;
        int f = s.charAt(0) - '0';
        if (f < 1 || f > 5 || !s.startsWith(coId, f))
            return -1;
        for (int i = 1; i < end; i++)
            if ((i < f || i >= f + coId.length()) && !Character.isDigit(s.charAt(i)))
                return -1;
        return end;
    }

    // ---------------------------------------------------------------- answers

    JSONArray studentNotes(int ord, String studentId, String password) throws JSONException {
        JSONArray out = new JSONArray();
        JSONObject student = students.get(studentId);
        if (student == null || !student.getString("CtrPass").equals(password))
            return out;
        for (JSONObject n : notes.values()) {
            if (n.getInt("Ord") <= ord || !recipient(n, studentId))
                continue;
            JSONObject row = new JSONObject();
            for (String k : NOTE_KEYS)
                row.put(k, n.get(k));
            JSONObject r = replies.get(n.getString("NotId") + "/" + studentId);
            row.put("AttachID", r == null ? "" : r.getString("RAttach"))
                    .put("RChoice", r == null ? "" : r.getString("RChoice"))
                    .put("RText", r == null ? "" : r.getString("RText"));
            out.put(row);
            // Downloading a note is what makes it received for its sender's delivery status.
            received.putIfAbsent(n.getString("NotId") + "/" + studentId, LocalDateTime.now().format(FMT));
        }
        return out;
    }

    JSONArray changePassword(String studentId, String oldPassword, String newPassword) throws JSONException {
        JSONObject student = students.get(studentId);
        if (student == null || !student.getString("CtrPass").equals(oldPassword))
            return new JSONArray().put(new JSONObject().put("Column2", "كلمة المرور القديمة غير صحيحة"));
        student.put("CtrPass", newPassword);
        return new JSONArray().put(new JSONObject().put("Column2", "success"));
    }

    JSONArray studentLogin(String accountNumber, String password) throws JSONException {
        JSONObject student = students.get(accountNumber);
        if (student == null || !student.getString("CtrPass").equals(password))
            return res("رقم الحساب أو كلمة المرور غير صحيحة");
        return new JSONArray().put(student);
    }

    JSONArray teacherLogin(String userName, String password) throws JSONException {
        for (JSONObject t : teachers.values())
            if (t.getString("usr_name").equals(userName) && t.getString("pass").equals(password))
                return pick(List.of(t), "usr_id", "usr_id", "usr_name", "usr_name",
                        "usr_full_name_ar", "usr_full_name_ar", "usr_state", "usr_state");
        return new JSONArray();
    }

    JSONArray levelStudents(String levelId) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        if (levels.containsKey(levelId))
            for (String id : strings(levels.get(levelId).getJSONArray("students")))
                list.add(students.get(id));
        return pick(list, "CtrId", "CtrId", "CtrNameAr", "CtrNameAr");
    }

    JSONArray readySets() throws JSONException {
        List<JSONObject> ready = new ArrayList<>();
        for (JSONObject s : optionSets.values())
            if (s.optBoolean("ready", true))
                ready.add(s);
        return pick(ready, "OpID", "OpID", "OptValues", "OptValues");
    }

    JSONArray setOptions(String setId) throws JSONException {
        JSONArray out = new JSONArray();
        if (optionSets.containsKey(setId))
            for (String v : strings(optionSets.get(setId).getJSONArray("values")))
                out.put(new JSONObject().put("OpValue", v));
        return out;
    }

    /** The teacher's sent notes, newest first, `count` a page, page `page` (from 1). */
    JSONArray sentList(String userId, int count, int page) throws JSONException {
        List<JSONObject> sent = new ArrayList<>();
        for (JSONObject n : notes.values())
            if (userId.equals(n.optString("sender")))
                sent.add(0, n);
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * count; i < Math.min(sent.size(), page * count); i++) {
            JSONObject n = sent.get(i);
            String id = n.getString("NotId");
            int countRes = 0;
            Map<String, Integer> choices = new LinkedHashMap<>();
            for (String s : strings(n.getJSONArray("to"))) {
                if (received.containsKey(id + "/" + s))
                    countRes++;
                JSONObject r = replies.get(id + "/" + s);
                if (r != null && !r.getString("RChoice").isEmpty())
                    choices.merge(r.getString("RChoice"), 1, Integer::sum);
            }
            JSONArray tbChoice = new JSONArray();
            for (Map.Entry<String, Integer> c : choices.entrySet())
                tbChoice.put(new JSONObject().put("reply_choice", c.getKey()).put("CountChoice", c.getValue()));
            out.put(new JSONObject().put("NotId", id).put("NotTitleAr", n.get("NotTitleAr"))
                    .put("NotTextAr", n.get("NotTextAr")).put("NotCdate", n.get("NotCdate"))
                    .put("ContName", n.get("ContName")).put("CountRes", countRes)
                    .put("CountSnd", n.getJSONArray("to").length()).put("Ord", n.getInt("Ord"))
                    .put("NotTypNameAr", fieldName(n.getString("NotTypId"))).put("NotDetalis", n.get("NotDetalis"))
                    .put("NotImgUrl", n.get("NotImgUrl")).put("IsReplyDebatable", String.valueOf(n.getBoolean("IsDebatable")))
                    .put("ReplyEndDate", n.get("REndDate")).put("TbChoice", tbChoice.toString())
                    .put("DStartDate", n.get("DStartDate")).put("DEndDate", n.get("DEndDate")));
        }
        return out;
    }

    /** One row a recipient; NotState 10 = not received (until the student downloads the note), 20 = received. */
    JSONArray deliveryStatus(String noteId) throws JSONException {
        JSONArray out = new JSONArray();
        JSONObject n = notes.get(noteId);
        if (n == null)
            return out;
        for (String s : strings(n.getJSONArray("to"))) {
            String date = received.get(noteId + "/" + s);
            JSONObject r = replies.get(noteId + "/" + s);
            JSONObject level = levelOf(s);
            out.put(new JSONObject().put("CtrId", s).put("CtrNameAr", students.get(s).getString("CtrNameAr"))
                    .put("DateRes", date == null ? "" : date)
                    .put("FgudLeveId", level.getString("GudLevelId")).put("GudName", level.getString("GudName"))
                    .put("NotStateAr", date == null ? "غير مستلم" : "مستلم").put("NotState", date == null ? 10 : 20)
                    .put("ReplyText", r == null ? "" : r.getString("RText"))
                    .put("ReplyChoice", r == null ? "" : r.getString("RChoice"))
                    .put("AttachmentUrl", r == null || r.getString("RAttach").isEmpty() ? "" : "~/attachments/" + r.getString("RAttach")));
        }
        return out;
    }

    JSONArray discussionCheck(String noteId) throws JSONException {
        String why = discussionClosed(notes.get(noteId));
        return why == null ? new JSONArray() : res(why);
    }

    JSONArray messagesAfter(String noteId, int ord) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject msg : messages)
            if (msg.getString("NotID").equals(noteId) && msg.getInt("Ord") > ord)
                out.put(msg);
        return out;
    }

    JSONArray storeReply(String studentId, String noteId, String key, String value) throws JSONException {
        String why = replyRefusal(studentId, noteId);
        if (why != null)
            return res(why);
        reply(noteId, studentId).put(key, value);
        return res("done");
    }

    JSONArray storedReply(String studentId, String noteId) throws JSONException {
        JSONObject r = replies.get(noteId + "/" + studentId);
        if (r == null)
            return new JSONArray();
        return new JSONArray().put(new JSONObject().put("RText", r.getString("RText"))
                .put("RChoisce", r.getString("RChoice")).put("RAttach", r.getString("RAttach")));
    }

    // ---------------------------------------------------------------- helpers

    String replyRefusal(String studentId, String noteId) throws JSONException {
        JSONObject n = notes.get(noteId);
        if (n == null || !recipient(n, studentId))
            return "هذا الإشعار غير موجه إليك";
        if (!before(n.get("REndDate")))
            return "انتهى وقت الرد على هذا الإشعار";
        return null;
    }

    String discussionClosed(JSONObject n) throws JSONException {
        if (n == null || !n.getBoolean("IsDebatable"))
            return "هذا الإشعار لا يقبل النقاش";
        if (before(n.get("DStartDate")))
            return "لم يبدأ وقت النقاش بعد";
        if (!before(n.get("DEndDate")))
            return "انتهى وقت النقاش";
        return null;
    }

    /** Fills the note's defaults, the sender's name, and its recipients: "to" (student ids) and "ContName". */
    void addNote(JSONObject n) throws JSONException {
        for (String k : new String[]{"NotTitleEn", "NotTextEn", "NotDetalis"})
            if (!n.has(k)) n.put(k, "");
        for (String k : new String[]{"NotImgUrl", "DStartDate", "DEndDate", "REndDate", "sender"})
            if (!n.has(k)) n.put(k, JSONObject.NULL);
        for (String k : new String[]{"IsAttachment", "IsChoices", "IsDebatable", "IsPrivateMsgAllow", "IsText", "Is_Editable"})
            if (!n.has(k)) n.put(k, false);
        if (!n.has("RChoiceID")) n.put("RChoiceID", "0");
        if (!n.has("NotState")) n.put("NotState", 1);
        if (!n.has("NotUdate")) n.put("NotUdate", n.getString("NotCdate"));
        n.put("UsrFullNameAr", n.isNull("sender") ? "إدارة المدرسة" : teachers.get(n.getString("sender")).getString("usr_full_name_ar"));
        List<String> to = new ArrayList<>(), names = new ArrayList<>();
        JSONArray recipients = n.getJSONArray("recipients");
        for (int i = 0; i < recipients.length(); i++) {
            JSONObject r = recipients.getJSONObject(i);
            JSONObject level = levels.get(r.optString("gud_lev_id"));
            List<String> ids = level != null ? strings(level.getJSONArray("students")) : List.of(r.getString("gud_anl_id"));
            names.add(level != null ? level.getString("GudName") : students.get(ids.get(0)).getString("CtrNameAr"));
            for (String id : ids)
                if (!to.contains(id)) to.add(id);
        }
        n.put("to", new JSONArray(to)).put("ContName", String.join("، ", names));
        notes.put(n.getString("NotId"), n);
    }

    JSONObject message(String noteId, int ord, String userId, String ctrId, String text, String date) throws JSONException {
        String writer = !userId.isEmpty()
                ? (teachers.containsKey(userId) ? teachers.get(userId).getString("usr_full_name_ar") : userId)
                : (students.containsKey(ctrId) ? students.get(ctrId).getString("CtrNameAr") : ctrId);
        return new JSONObject().put("UserID", userId).put("CtrID", ctrId).put("NotID", noteId).put("Msg", text)
                .put("AttachID", "").put("Cdate", date).put("FState", 0).put("Ord", ord).put("WriterName", writer);
    }

    JSONObject reply(String noteId, String studentId) throws JSONException {
        JSONObject r = replies.get(noteId + "/" + studentId);
        if (r == null)
            replies.put(noteId + "/" + studentId, r = new JSONObject().put("RText", "").put("RChoice", "").put("RAttach", ""));
        return r;
    }

    boolean recipient(JSONObject n, String studentId) throws JSONException {
        return strings(n.getJSONArray("to")).contains(studentId);
    }

    JSONObject levelOf(String studentId) throws JSONException {
        for (JSONObject l : levels.values())
            if (strings(l.getJSONArray("students")).contains(studentId))
                return l;
        return null;
    }

    String fieldName(String typeId) throws JSONException {
        for (JSONObject f : fields)
            if (f.getString("NotTypId").equals(typeId))
                return f.getString("NotTypNameAr");
        return "";
    }

    /** True while now is before the date (a stored "yyyy-MM-ddTHH:mm:ss"); false for no date. */
    static boolean before(Object date) {
        return date instanceof String && LocalDateTime.now().isBefore(LocalDateTime.parse((String) date, FMT));
    }

    static String sentDate(String s) {
        return LocalDateTime.parse(s, SENT_FMT).format(FMT);
    }

    static JSONArray res(String why) throws JSONException {
        return new JSONArray().put(new JSONObject().put("res", why));
    }

    /** Rows of only the named keys: pairs of (key in the data, key in the answer). */
    static JSONArray pick(Iterable<JSONObject> rows, String... keys) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject row : rows) {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keys.length; i += 2)
                o.put(keys[i + 1], row.get(keys[i]));
            out.put(o);
        }
        return out;
    }

    static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++)
            out.add(a.getJSONObject(i));
        return out;
    }

    static List<String> strings(JSONArray a) throws JSONException {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++)
            out.add(a.getString(i));
        return out;
    }

    static Map<String, JSONObject> byId(JSONArray a, String key) throws JSONException {
        Map<String, JSONObject> out = new LinkedHashMap<>();
        for (JSONObject o : list(a))
            out.put(o.getString(key), o);
        return out;
    }
}
