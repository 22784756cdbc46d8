/*
 * Stand-in for the tracking server (the real one commands GPS trackers and children's watches and is
 * not available here). This file answers the server calls: each reply is computed from the request
 * and the in-memory state (Model), and saves, deletes and commands change that state. Dates go out
 * as "yyyy/MM/dd HH:mm:ss" in the request's TimeZones (hours from UTC, default 8). It also plays
 * the devices: a command is answered on the first GetResponse poll and then applied to the device;
 * CR (locate now) is answered as soon as it is sent.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import standin.server.Model.*;

final class Api {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    static final Set<String> COMMANDS = Set.of("DY", "HFY", "SF", "CF", "HTBF", "HTCF", "HTJJ",
            "HTAF01", "HTAF02", "HTAF03", "HTAF05", "FLOWER", "CR");
    /** FilterWarn's four characters stand for these alarm types ('1' = leave it out). */
    static final int[] FILTERED_TYPES = {10, 4, 11, 12};
    static final String[] SETTING_KEYS = {"flower", "tizhong", "buju", "bmd", "centerPhone", "wifi",
            "uploadTime", "movealm", "remove", "senalm", "fangqu1", "fangqu2", "fangqu3", "fangqu4", "interval"};
    static final Map<String, String> SETTING_DEFAULTS = Map.of("flower", "0", "wifi", "0", "uploadTime", "30",
            "movealm", "0", "remove", "0", "senalm", "0", "interval", "10");

    private final Model m;
    private final String base;     // http://127.0.0.1:<port>/data/
    private final Path uploads;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();

    Api(Model model, String dataBaseUrl, Path uploadDir) {
        m = model; base = dataBaseUrl; uploads = uploadDir;
    }

    /** The reply text for a call, or null for an unknown method. */
    String call(String method, Map<String, String> params) {
        Req r = new Req(params);
        Object out = switch (method) {
            case "Login" -> login(r);
            case "Register" -> register(r);
            case "ForgotPassword" -> m.userByLogin(r.s("Name")) != null ? 1 : 0;
            case "GetUserInfo" -> userInfo(r);
            case "UpdateUserInfo" -> updateUserInfo(r);
            case "UpdateUserPass" -> updateUserPass(r);
            case "GetURL" -> urls();
            case "GetDeviceList" -> deviceList(r);
            case "AddDevice" -> addDevice(r);
            case "DelDevice" -> delDevice(r);
            case "GetDeviceStatus" -> deviceStatus(r);
            case "GetDeviceDetail" -> deviceDetail(r);
            case "GetDeviceSetInfo" -> setInfo(r);
            case "GetWarnFortification" -> fortification(r);
            case "GetMonitorByUserID" -> monitor(r);
            case "GetTracking" -> tracking(r);
            case "GetDevicesHistory" -> history(r);
            case "GetAddressByLatlng" -> address(r);
            case "GetWarnList" -> warnList(r);
            case "ClearExceptionMessageByID" -> clearAlarm(r);
            case "GetNewWarn" -> newWarn(r);
            case "GetVoiceNewAlter" -> voices(r);
            case "SetWarn" -> setWarn(r);
            case "SendCommandByAPP" -> sendCommand(r);
            case "GetResponse" -> response(r);
            case "GetCommandList" -> commandList(r);
            case "GetGeofence" -> geofences(r);
            case "SaveGeofence" -> saveGeofence(r);
            case "DelGeofence" -> delGeofence(r);
            case "GetSteps" -> steps(r);
            case "UpdateStep" -> updateStep(r);
            case "GetDevicePhoto" -> photos(r);
            case "DelDevicePhoto" -> delPhoto(r);
            case "GetInsuranceByDeviceID" -> insurance(r);
            case "SaveInsurance" -> saveInsurance(r);
            case "WxPay" -> wxPay(r);
            default -> null;
        };
        if (out == null) return null;
        return out instanceof String || out instanceof Number ? out.toString() : gson.toJson(out);
    }

    // ================= account =================

    private Object login(Req r) {
        User u = m.userByLogin(r.s("Name"));
        if (r.i("LoginType", 0) != 0 || u == null || !u.password.equals(r.s("Pass")))
            return obj("state", 1, "message", "wrong name or password");
        String ad = m.ads.stream().map(a -> url(a.image) + "," + url(a.link)).collect(Collectors.joining("|"));
        return obj("state", 0, "userInfo", obj("version", m.version, "url", url(m.updatePackage),
                "warnStr", u.warnStr, "ad", ad, "userID", u.id, "timeZone", u.timeZone));
    }

    private Object register(Req r) {
        String name = r.s("Name"), pass = r.s("Pass");
        if (name.isEmpty() || pass.isEmpty()) return 0;
        if (m.userByLogin(name) != null) return -1;
        User u = new User();
        u.id = 1 + m.users.stream().mapToInt(x -> x.id).max().orElse(0);
        u.login = name; u.password = pass; u.name = name; u.contact = ""; u.phone = "";
        m.users.add(u);
        return u.id;
    }

    private Object userInfo(Req r) {
        User u = m.user(r.i("UserID", 0));
        if (u == null) return obj("state", 2002);
        return obj("state", 0, "name", u.name, "contact", u.contact, "phone", u.phone,
                "gender", u.gender, "timeZone", u.timeZone);
    }

    private Object updateUserInfo(Req r) {
        User u = m.user(r.i("UserID", 0));
        if (u == null) return 0;
        u.name = r.s("UserName"); u.contact = r.s("Contact"); u.phone = r.s("CellPhone");
        return 1;
    }

    private Object updateUserPass(Req r) {
        User u = m.user(r.i("UserID", 0));
        if (u == null || !u.password.equals(r.s("OldPass")) || r.s("NewPass").isEmpty()) return 0;
        u.password = r.s("NewPass");
        return 1;
    }

    private Object urls() {
        Map<String, Object> out = obj("state", 0);
        m.urls.forEach((k, v) -> out.put(k, url(v)));
        m.prices.forEach((k, list) -> {
            if (k.equals("insurance")) return;   // Renew's own prices for models other than 201
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < list.size(); i++)   // "platform" carries numbers, the others text
                items.add(obj("item" + (i + 1), k.equals("platform") ? (Object) Integer.valueOf(list.get(i)) : list.get(i)));
            out.put(k, items);
        });
        return out;
    }

    // ================= devices =================

    private Object deviceList(Req r) {
        List<Device> all = scope(r);
        long now = now();
        List<Object> arr = new ArrayList<>();
        for (Device d : page(all, r))
            arr.add(obj("id", d.id, "name", d.name, "model", d.model, "sendCommand", d.sendCommand,
                    "status", statusValue(d, now, r.zh()), "sn", d.sn, "sim", d.sim));
        return obj("state", all.isEmpty() ? 2002 : 0, "resSize", all.size(), "arr", arr);
    }

    private Object addDevice(Req r) {
        User u = m.user(r.i("UserID", 0));
        Device d = m.deviceBySn(r.s("SN"));
        if (u == null || d == null || d.owner != 0) return 0;
        d.owner = u.id;
        return d.id;
    }

    private Object delDevice(Req r) {
        Device d = m.device(r.i("DeviceID", 0));
        if (d == null || d.owner != r.i("UserID", 0) || d.owner == 0) return 0;
        d.owner = 0;
        return 1;
    }

    private Object deviceStatus(Req r) {
        Device d = m.device(r.i("DeviceID", 0));
        if (d == null) return obj("state", 2002);
        String filter = r.s("FilterWarn");
        Alarm newest = d.alarms.stream().filter(a -> !filteredOut(a, filter)).max(ALARM_ORDER).orElse(null);
        return obj("state", 0, "status", statusValue(d, now(), r.zh()),
                "warnTxt", newest == null ? "" : alarmText(newest.type, r.zh()),
                "warnTime", newest == null ? "" : fmt(newest.time, r.tz()));
    }

    private static boolean filteredOut(Alarm a, String filter) {
        for (int k = 0; k < FILTERED_TYPES.length && k < filter.length(); k++)
            if (filter.charAt(k) == '1' && a.type == FILTERED_TYPES[k]) return true;
        return false;
    }

    private Object deviceDetail(Req r) {
        Device d = m.device(r.i("DeviceID", 0));
        if (d == null) return obj("state", 2002);
        return obj("state", 0, "id", d.id, "devicesn", d.sn, "hireExpireDate", fmt(d.hireExpire, r.tz()),
                "name", d.name, "model", d.model, "sim", d.sim);
    }

    private Object setInfo(Req r) {
        Device d = m.device(r.i("DeviceID", 0));
        if (d == null) return obj("state", 2002);
        Map<String, Object> out = obj("state", 0);
        for (String k : SETTING_KEYS) out.put(k, d.settings.getOrDefault(k, SETTING_DEFAULTS.getOrDefault(k, "")));
        for (int n = 1; n <= 4; n++) out.replace("fangqu" + n, "", "0");
        return out;
    }

    private Object fortification(Req r) {
        Device d = m.device(r.i("DeviceID", 0));
        if (d == null) return obj("state", 2002);
        List<Object> messages = newestFirst(d.alarms).stream().limit(20)
                .map(a -> (Object) obj("isRed", a.red, "name", fmt(a.time, r.tz()) + " " + alarmText(a.type, r.zh())))
                .toList();
        return obj("state", 0, "status", d.armed, "deviceName", d.name, "duandian", d.duandian,
                "hornSwitch", d.hornSwitch, "messages", messages);
    }

    // ================= positions and maps =================

    private Map<String, Object> fix(Device d, int i, Req r, long now) {
        Position p = d.positions.get(i);
        return obj("positionTime", fmt(p.time, r.tz()), "lat", p.lat, "lng", p.lng, "course", p.course,
                "speed", p.speed, "isGPS", p.gps, "isStop", p.speed > 0 ? 0 : 1,
                "stm", String.valueOf(Model.parkedMinutes(d, i, now)));
    }

    private void addDeviceKeys(Map<String, Object> o, Device d, Req r, long now) {
        o.put("status", statusValue(d, now, r.zh()));
        o.put("model", d.model);
        o.put("sim", d.sim);
        o.put("scf", String.valueOf(d.armed));
        o.put("zhudian", String.valueOf(d.zhudian));
        o.put("sn", d.sn);
    }

    private Object monitor(Req r) {
        long now = now();
        List<Object> list = new ArrayList<>();
        for (Device d : m.devicesOf(r.i("UserID", 0))) {
            if (d.positions.isEmpty()) continue;   // nothing to place on the map
            Map<String, Object> o = obj("id", d.id, "name", d.name);
            o.putAll(fix(d, d.positions.size() - 1, r, now));
            addDeviceKeys(o, d, r, now);
            list.add(o);
        }
        return obj("state", list.isEmpty() ? 2002 : 0, "devices", list);
    }

    private Object tracking(Req r) {
        Device d = m.device(r.i("DeviceID", 0));
        if (d == null) return obj("state", 2002);
        long now = now();
        Map<String, Object> o = obj("state", d.positions.isEmpty() ? 2002 : 0);
        if (!d.positions.isEmpty()) o.putAll(fix(d, d.positions.size() - 1, r, now));
        addDeviceKeys(o, d, r, now);
        return o;
    }

    private Object history(Req r) {
        Device d = m.device(r.i("DeviceID", 0));
        Long from = parseTime(r.s("StartTime"), r.tz()), to = parseTime(r.s("EndTime"), r.tz());
        if (d == null || from == null || to == null) return obj("state", d == null ? 2002 : 1, "devices", List.of());
        boolean lbs = r.i("ShowLBS", 1) != 0;
        int max = r.i("SelectCount", Integer.MAX_VALUE);
        long now = now();
        List<Object> pts = new ArrayList<>();
        for (int i = 0; i < d.positions.size() && pts.size() < max; i++) {
            Position p = d.positions.get(i);
            if (p.time < from || p.time > to || (!lbs && p.gps == 0)) continue;
            pts.add(obj("pt", fmt(p.time, r.tz()), "lat", p.lat, "lng", p.lng, "c", String.valueOf(p.course),
                    "s", p.speed, "stop", p.speed > 0 ? 0 : 1, "g", p.gps,
                    "stm", String.valueOf(Model.parkedMinutes(d, i, now))));
        }
        return obj("state", pts.isEmpty() ? 2002 : 0, "devices", pts);
    }

    private Object address(Req r) {
        Double lat = r.d("Lat"), lng = r.d("Lng");
        if (lat == null || lng == null) return "";
        Place best = null;
        double bestDist = 5000;   // metres: farther than this, no place is "near"
        for (Place p : m.places) {
            double dist = distance(lat, lng, p.lat, p.lng);
            if (dist <= bestDist) { best = p; bestDist = dist; }
        }
        if (best == null) return "";
        String dist = bestDist < 1000 ? Math.round(bestDist / 10) * 10 + " m" : String.format("%.1f km", bestDist / 1000);
        return best.name + " (" + dist + ")";
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371008.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ================= alarms and messages =================

    /** TypeID 1: ID is a device; otherwise ID is a user and all their devices count. */
    private List<Device> scope(Req r) {
        return r.i("TypeID", 0) == 1 ? listOf(m.device(r.i("ID", 0))) : m.devicesOf(r.i("ID", 0));
    }

    private Object warnList(Req r) {
        List<Device> devs = scope(r);
        List<Alarm> all = newestFirst(devs.stream().flatMap(d -> d.alarms.stream()).toList());
        List<Object> arr = new ArrayList<>();
        for (Alarm a : page(all, r)) {
            Device d = devs.stream().filter(x -> x.alarms.contains(a)).findFirst().orElseThrow();
            arr.add(obj("id", a.id, "createDate", fmt(a.time, r.tz()), "deviceDate", fmt(a.time, r.tz()),
                    "name", d.name, "warn", alarmText(a.type, r.zh()), "deviceID", d.id));
        }
        return obj("state", all.isEmpty() ? 2002 : 0, "resSize", all.size(), "arr", arr);
    }

    private Object clearAlarm(Req r) {
        int id = r.i("ExceptionID", 0);
        for (Device d : scope(r))
            if (d.alarms.removeIf(a -> a.id == id)) return 1;
        return 0;
    }

    private Object newWarn(Req r) {
        int last = r.i("LastID", 0);
        Alarm best = null; Device from = null;
        for (Device d : scope(r))
            for (Alarm a : d.alarms)
                if (a.id > last && (best == null || a.id > best.id)) { best = a; from = d; }
        if (best == null) return obj("state", 2002);
        return obj("state", 0, "id", best.id, "deviceID", from.id, "warnTxt", alarmText(best.type, r.zh()),
                "warnTime", fmt(best.time, r.tz()));
    }

    private Object voices(Req r) {
        int devId = r.i("DeviceID", 0), last = r.i("LastID", 0);
        List<Device> devs = devId > 0 ? listOf(m.device(devId)) : scope(r);
        List<Map<String, Object>> arr = new ArrayList<>();
        for (Device d : devs)
            for (Voice v : d.voices)
                if (v.id > last)
                    arr.add(obj("VoiceId", v.id, "DeviceId", d.id, "url", url("voice/" + v.file),
                            "createTime", fmt(v.time, r.tz()), "deviceName", d.name));
        arr.sort(Comparator.comparingInt(o -> (Integer) o.get("VoiceId")));   // oldest first
        return obj("state", arr.isEmpty() ? 2002 : 0, "arr", arr);
    }

    private Object setWarn(Req r) {
        String w = r.s("WarnStr");
        User u = null;
        if (r.i("TypeID", 0) == 1) {
            Device d = m.device(r.i("ID", 0));
            if (d != null) u = m.user(d.owner);
        } else u = m.user(r.i("ID", 0));
        if (u == null || !w.matches("[01](-[01]){16}")) return obj("state", 1);
        u.warnStr = w;
        return obj("state", 0);
    }

    // ================= commands =================

    /** The device by DeviceID, or by SN when there is no DeviceID. */
    private Device deviceOf(Req r) {
        return r.i("DeviceID", 0) > 0 ? m.device(r.i("DeviceID", 0)) : m.deviceBySn(r.s("SN"));
    }

    private Object sendCommand(Req r) {
        Device d = deviceOf(r);
        if (d == null) return -1;
        String type = r.s("CommandType"), param = r.s("Paramter");
        if (!COMMANDS.contains(type) || !validParam(type, param)) return -4;
        int st = Model.status(d, now());
        if (st != 1 && st != 2) return -2;
        Command c = new Command();
        c.id = m.commands.size() + 1; c.deviceId = d.id; c.type = type; c.param = param; c.sendTime = now();
        m.commands.add(c);
        if (type.equals("CR")) answer(c, d);   // an online device reports its fix at once
        return c.id;
    }

    private static boolean validParam(String type, String p) {
        return switch (type) {
            case "HTAF01" -> p.matches("\\d{1,5}") && Integer.parseInt(p) > 0;
            case "HTAF02" -> p.matches("0[01]0[1-4]");
            case "HTAF03", "HTAF05" -> p.equals("0100") || p.equals("0000");
            case "FLOWER" -> p.matches("[0-5]");
            default -> true;
        };
    }

    private Object response(Req r) {
        Command c = m.command(r.i("CommandID", 0));
        if (c == null) return obj("state", 2002, "isResponse", 0, "responseMsg", "");
        if (c.answered == 0) answer(c, m.device(c.deviceId));   // the device answers on the first poll
        return obj("state", 0, "isResponse", 1, "responseMsg", c.responseText,
                "responseDate", fmt(c.responseTime, r.tz()));
    }

    /** The device answers once: it carries the command out, and its answer is kept. */
    private void answer(Command c, Device d) {
        c.responseText = d == null ? "No device" : apply(c, d);
        c.responseTime = now();
        c.answered = 1;
    }

    /** The device carries the command out; returns its answer. */
    private String apply(Command c, Device d) {
        String p = c.param;
        switch (c.type) {
            case "DY" -> { d.oilCut = 1; d.duandian = 1; return "Oil and power cut off"; }
            case "HFY" -> { d.oilCut = 0; d.duandian = 0; return "Oil and power restored"; }
            case "SF" -> { d.fence = 1; return "Fence set"; }
            case "CF" -> { d.fence = 0; return "Fence removed"; }
            case "HTBF" -> { d.armed = 1; return "Armed"; }
            case "HTCF" -> { d.armed = 0; d.duandian = 0; return "Disarmed"; }
            case "HTJJ" -> { d.duandian = 1; return "Emergency: power cut off"; }
            case "HTAF03" -> { d.armed = p.equals("0100") ? 1 : 0; return d.armed == 1 ? "Armed" : "Disarmed"; }
            case "HTAF05" -> { d.settings.put("wifi", p.equals("0100") ? "1" : "0"); return "WiFi " + (p.equals("0100") ? "on" : "off"); }
            case "HTAF02" -> {
                boolean on = p.charAt(1) == '1';
                d.settings.put("fangqu" + p.charAt(3), on ? "1" : "0");
                return "Defence area " + p.charAt(3) + (on ? " on" : " off");
            }
            case "HTAF01" -> { d.settings.put("interval", p); d.settings.put("uploadTime", p); return "Upload interval " + p + " s"; }
            case "FLOWER" -> { d.settings.put("flower", p); return "Flowers: " + p; }
            case "CR" -> {
                Position last = d.last();
                if (last != null) m.addPosition(d, last.lat, last.lng, last.speed, last.course).gps = last.gps;
                return "Position reported";
            }
            default -> { return "OK"; }
        }
    }

    private Object commandList(Req r) {
        Device d = deviceOf(r);
        List<Command> all = d == null ? List.of() : m.commands.stream().filter(c -> c.deviceId == d.id)
                .sorted(Comparator.comparingLong((Command c) -> c.sendTime).thenComparingInt(c -> c.id).reversed()).toList();
        List<Object> arr = new ArrayList<>();
        for (Command c : page(all, r))
            arr.add(obj("id", c.id, "commandName", commandName(c.type, r.zh()), "sendDate", fmt(c.sendTime, r.tz()),
                    "responseDate", c.answered == 1 ? fmt(c.responseTime, r.tz()) : "", "isResponse", c.answered,
                    "isSend", 1, "responseText", c.responseText));
        return obj("state", all.isEmpty() ? 2002 : 0, "resSize", all.size(), "commandArr", arr);
    }

    // ================= geofences =================

    private Object geofences(Req r) {
        Device d = m.device(r.i("DeviceID", 0));
        List<Object> list = new ArrayList<>();
        if (d != null)
            for (Geofence g : d.geofences)
                list.add(obj("geofenceID", g.id, "fenceName", g.name, "lat", g.lat, "lng", g.lng,
                        "radius", String.valueOf(Math.round(g.radius)), "createTime", fmt(g.time, r.tz())));
        return obj("state", list.isEmpty() ? 2002 : 0, "geofences", list);
    }

    private Object saveGeofence(Req r) {
        Device d = m.device(r.i("DeviceID", 0));
        Double lat = r.d("Lat"), lng = r.d("Lng"), radius = r.d("Radius");
        int user = r.i("UserID", -1), id = r.i("GeofenceID", 0);
        if (d == null || (user > 0 && d.owner != user) || r.s("GeofenceName").isEmpty() || lat == null || lng == null
                || radius == null || Math.abs(lat) > 90 || Math.abs(lng) > 180 || radius <= 0) return 0;
        Geofence g = id == 0 ? new Geofence() : d.geofences.stream().filter(x -> x.id == id).findFirst().orElse(null);
        if (g == null) return 0;
        if (id == 0) { g.id = m.nextGeofenceId(); g.time = now(); d.geofences.add(g); }
        g.name = r.s("GeofenceName"); g.lat = lat; g.lng = lng; g.radius = radius;
        return g.id;
    }

    private Object delGeofence(Req r) {
        int id = r.i("GeofenceID", 0), devId = r.i("DeviceID", 0);
        for (Device d : m.devices)
            if ((devId <= 0 || d.id == devId) && d.geofences.removeIf(g -> g.id == id)) return 1;
        return 0;
    }

    // ================= watch =================

    private Object steps(Req r) {
        Device d = m.device(r.i("DeviceID", 0));
        LocalDate day;
        try {
            day = LocalDate.parse(r.s("SearchTime").replace('-', '/').split(" ")[0], DateTimeFormatter.ofPattern("yyyy/M/d"));
        } catch (RuntimeException e) {
            return obj("state", 1);
        }
        long daysAgo = ChronoUnit.DAYS.between(day, LocalDate.now(r.tz()));
        Step s = d == null ? null : d.steps.stream().filter(x -> x.daysAgo == daysAgo).findFirst().orElse(null);
        if (s == null) return obj("state", 2002);
        double pace = number(d.settings.get("buju"), 60), weight = number(d.settings.get("tizhong"), 60);
        double metres = s.step * (pace <= 3 ? pace : pace / 100);    // pace in cm (or m when small)
        long kcal = Math.round(weight * metres / 1000 * 1.036);
        return obj("state", 0, "step", String.valueOf(s.step), "sleepCount", String.valueOf(s.sleepCount),
                "distance", String.valueOf(Math.round(metres)), "ka", String.valueOf(kcal));
    }

    private Object updateStep(Req r) {
        Device d = m.device(r.i("DeviceID", 0));
        String w = r.s("Tizhong"), b = r.s("Buju");
        if (d == null || !(w.isEmpty() || number(w, -1) > 0) || !(b.isEmpty() || number(b, -1) > 0)) return 0;
        d.settings.put("tizhong", w);
        d.settings.put("buju", b);
        return 1;
    }

    private Object photos(Req r) {
        Device d = m.device(r.i("DeviceID", 0));
        List<Object> list = new ArrayList<>();
        if (d != null)
            d.photos.stream().sorted(Comparator.comparingLong((Photo p) -> p.time).reversed())
                    .forEach(p -> list.add(obj("id", p.id, "photoName", p.file, "createTime", fmt(p.time, r.tz()))));
        return obj("state", list.isEmpty() ? 2002 : 0, "imgUrl", url("photos/"), "smallUrl", url("photos/small/"),
                "photos", list);
    }

    private Object delPhoto(Req r) {
        int id = r.i("PhotoID", 0);
        for (Device d : m.devices)
            if (d.photos.removeIf(p -> p.id == id)) return 1;
        return 0;
    }

    // ================= insurance and payment =================

    private Object insurance(Req r) {
        Device d = m.device(r.i("DeviceID", 0));
        if (d == null) return obj("state", 2002);
        Insurance in = d.insurance == null ? new Insurance() : d.insurance;
        Map<String, Object> o = obj("ID", String.valueOf(in.id), "Name", in.name, "IDCard", in.idCard,
                "Mobile", in.mobile, "VIN", in.vin);
        for (int n = 1; n <= 9; n++) {
            o.put("Img" + n, n <= in.imgs.size() ? url(in.imgs.get(n - 1)) : "");
            o.put("Img" + n + "Status", n <= in.imgStatus.size() ? in.imgStatus.get(n - 1) : "0");
        }
        o.putAll(obj("CreateTime", in.id == 0 ? "" : fmt(in.time, r.tz()), "InsuranceNO", in.no,
                "IndemnityPrice", in.indemnityPrice, "InsurancePrice", in.price,
                "InsuranceStatus", in.id == 0 ? "" : in.status, "InsuranceDescribe", in.describe,
                "ServicePhone", m.servicePhone));
        return obj("state", 0, "insurance", o);
    }

    private Object saveInsurance(Req r) {
        Device d = m.device(r.i("DeviceID", 0));
        if (d == null || (d.insurance != null && (d.insurance.status.equals("0") || d.insurance.status.equals("2"))))
            return 0;
        for (String k : new String[]{"Name", "IDCard", "Mobile", "VIN"}) if (r.s(k).isEmpty()) return 0;
        List<byte[]> images = new ArrayList<>();
        for (int n = 1; n <= 9; n++) {
            byte[] b;
            try {
                b = Base64.getMimeDecoder().decode(r.s("Img" + n));
            } catch (IllegalArgumentException e) {
                return 0;
            }
            boolean jpeg = b.length > 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8;
            boolean png = b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
            if (!jpeg && !png) return 0;
            images.add(b);
        }
        Insurance in = new Insurance();
        in.id = m.nextInsuranceId();
        in.name = r.s("Name"); in.idCard = r.s("IDCard"); in.mobile = r.s("Mobile"); in.vin = r.s("VIN");
        in.status = "0"; in.describe = "Under review"; in.time = now();
        try {
            for (int n = 1; n <= 9; n++) {
                String file = "ins" + in.id + "_" + n + ".jpg";
                Files.write(uploads.resolve(file), images.get(n - 1));
                in.imgs.add("uploads/" + file);
                in.imgStatus.add("0");
            }
        } catch (IOException e) {
            return 0;
        }
        d.insurance = in;
        return in.id;
    }

    private Object wxPay(Req r) {
        Device d = m.device(r.i("DeviceId", 0));
        int fee = r.i("TotalFee", 0), type = r.i("BusinessType", 0);
        String what = r.s("BusinessObj");
        if (d == null) return obj("state", 3, "Message", "Unknown device");
        // the lists the app prices with: model 201 insurance2 / platform2, other models insurance / platform
        String list = (what.equals("0") ? "insurance" : "platform") + (d.model == 201 ? "2" : "");
        List<String> prices = m.prices.getOrDefault(list, List.of());
        if (type < 1 || type > 3 || type > prices.size()) return obj("state", 2, "Message", "Unknown business type");
        if (fee <= 0 || fee != Math.round(number(prices.get(type - 1), -1) * 100))
            return obj("state", 1, "Message", "The amount does not match the price");
        Order o = new Order();
        o.id = m.orders.size() + 1; o.deviceId = d.id; o.totalFee = fee; o.businessType = type; o.businessObj = what;
        o.time = now();
        o.prepayId = "wx" + LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%06d", o.id);
        o.nonce = new BigInteger(128, random).toString(16);
        o.timestamp = String.valueOf(o.time / 1000);
        m.orders.add(o);
        String sign = md5("noncestr=" + o.nonce + "&package=Sign=WXPay&partnerid=" + m.wxPartnerId
                + "&prepayid=" + o.prepayId + "&timestamp=" + o.timestamp + "&key=" + m.wxKey);
        return obj("state", 0, "partnerid", m.wxPartnerId, "prepay_id", o.prepayId, "nonce_str", o.nonce,
                "timestamp", o.timestamp, "package", "Sign=WXPay", "sign", sign);
    }

    private static String md5(String s) {
        try {
            byte[] h = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, h));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ================= helpers =================

    private String url(String path) { return path.startsWith("http") ? path : base + path; }

    private static long now() { return System.currentTimeMillis(); }

    /** status as the app reads it: a bare code, or "code-text" with a short detail. */
    private static Object statusValue(Device d, long now, boolean zh) {
        int st = Model.status(d, now);
        Position p = d.last();
        return switch (st) {
            case 1 -> "1-" + Math.round(p.speed) + "km/h";
            case 2 -> "2-" + duration(Model.parkedMinutes(d, d.positions.size() - 1, now), zh);
            case 3 -> "3-" + duration((now - p.time) / Model.MINUTE, zh);
            default -> st;
        };
    }

    static String duration(long min, boolean zh) {
        long d = min / 1440, h = min % 1440 / 60, mm = min % 60;
        String D = zh ? "天" : "d", H = zh ? "小时" : "h", M = zh ? "分钟" : "min";
        if (d > 0) return d + D + (h > 0 ? h + H : "");
        if (h > 0) return h + H + (mm > 0 ? mm + M : "");
        return mm + M;
    }

    private static final String[] ALARM_EN = {"Alarm", "Alarm", "Alarm", "SOS alarm", "Offline alarm",
            "Low battery alarm", "Entered geofence", "Left geofence", "Power cut alarm", "Service expiring",
            "Vibration alarm", "Displacement alarm", "Speeding alarm"};
    private static final String[] ALARM_ZH = {"报警", "报警", "报警", "SOS报警", "离线报警", "低电报警", "进入围栏",
            "离开围栏", "断电报警", "即将到期", "震动报警", "位移报警", "超速报警"};

    static String alarmText(int type, boolean zh) {
        if (type >= 13 && type <= 16) return zh ? "防区" + (type - 12) + "报警" : "Defence area " + (type - 12) + " alarm";
        String[] t = zh ? ALARM_ZH : ALARM_EN;
        return type >= 0 && type < t.length ? t[type] : t[0];
    }

    static String commandName(String type, boolean zh) {
        String[] n = switch (type) {
            case "DY" -> new String[]{"Cut oil and power", "断油电"};
            case "HFY" -> new String[]{"Restore oil and power", "恢复油电"};
            case "SF" -> new String[]{"Set fence", "设防"};
            case "CF" -> new String[]{"Remove fence", "撤防"};
            case "HTBF", "HTAF03" -> new String[]{"Arm / disarm", "布防/撤防"};
            case "HTCF" -> new String[]{"Disarm", "撤防"};
            case "HTJJ" -> new String[]{"Emergency", "紧急"};
            case "HTAF01" -> new String[]{"Upload interval", "上传间隔"};
            case "HTAF02" -> new String[]{"Defence area", "防区设置"};
            case "HTAF05" -> new String[]{"WiFi switch", "WiFi开关"};
            case "FLOWER" -> new String[]{"Flowers", "小红花"};
            case "CR" -> new String[]{"Locate now", "立即定位"};
            default -> new String[]{type, type};
        };
        return zh ? n[1] : n[0];
    }

    private static String fmt(long t, ZoneOffset tz) { return Instant.ofEpochMilli(t).atOffset(tz).format(TIME); }

    /** "yyyy/MM/dd HH:mm[:ss]" (or with '-') in the given zone; null when it does not parse. */
    static Long parseTime(String s, ZoneOffset tz) {
        String t = s.trim().replace('-', '/').replace('T', ' ');
        if (t.matches("\\d{4}/\\d{1,2}/\\d{1,2}")) t += " 00:00:00";
        if (t.matches("\\d{4}/\\d{1,2}/\\d{1,2} \\d{1,2}:\\d{1,2}")) t += ":00";
        try {
            return LocalDateTime.parse(t, DateTimeFormatter.ofPattern("yyyy/M/d H:m:s")).toInstant(tz).toEpochMilli();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double number(String s, double def) {
        try {
            return s == null || s.isBlank() ? def : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static <T> List<T> listOf(T x) { return x == null ? List.of() : List.of(x); }

    /** Oldest first: by time, then by id. */
    private static final Comparator<Alarm> ALARM_ORDER = Comparator.comparingLong((Alarm a) -> a.time).thenComparingInt(a -> a.id);

    private static List<Alarm> newestFirst(List<Alarm> alarms) {
        return alarms.stream().sorted(ALARM_ORDER.reversed()).toList();
    }

    /** PageNo from 1, PageCount rows a page (all when absent). */
    private static <T> List<T> page(List<T> all, Req r) {
        int no = Math.max(1, r.i("PageNo", 1)), size = r.i("PageCount", Integer.MAX_VALUE);
        if (size <= 0) size = Integer.MAX_VALUE;
        long from = (long) (no - 1) * size;
        return from >= all.size() ? List.of() : all.subList((int) from, (int) Math.min(all.size(), from + size));
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** The request's form fields. */
    static final class Req {
        final Map<String, String> p;
        Req(Map<String, String> p) { this.p = p; }
        String s(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
        int i(String k, int def) {
            try {
                return (int) Double.parseDouble(s(k));
            } catch (NumberFormatException e) {
                return def;
            }
        }
        Double d(String k) { double v = number(s(k), Double.NaN); return Double.isNaN(v) ? null : v; }
        boolean zh() { return s("Language").toLowerCase().startsWith("zh"); }
        /** TimeZones, hours from UTC; default 8. */
        ZoneOffset tz() {
            double h = number(s("TimeZones"), 8);
            return Math.abs(h) <= 18 ? ZoneOffset.ofTotalSeconds((int) Math.round(h * 3600)) : ZoneOffset.ofHours(8);
        }
    }
}
