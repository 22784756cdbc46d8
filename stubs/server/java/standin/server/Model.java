/*
 * Stand-in for the tracking server (the real one commands GPS trackers and children's watches and is
 * not available here). This file holds the stand-in's in-memory state: it is loaded from the seed
 * file at start, every reply is computed from it and the request, and calls that save or delete
 * change it. Times in the seed are minutes (or days) before the server started.
 * Tests may read and change any public field before a call; lock on the Model while doing so.
 */
package standin.server;

import com.google.gson.Gson;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Model {
    public static final long MINUTE = 60_000L, DAY = 1440 * MINUTE, OFFLINE_AFTER = 10 * MINUTE;

    // ---- seed fields ----
    public String version = "1.0";
    public String updatePackage = "update.apk";
    public String wxPartnerId = "1900000109", wxKey = "standin", servicePhone = "";
    public Map<String, String> urls = new LinkedHashMap<>();
    public Map<String, List<String>> prices = new LinkedHashMap<>();
    public List<Ad> ads = new ArrayList<>();
    public List<Place> places = new ArrayList<>();
    public List<User> users = new ArrayList<>();
    public List<Device> devices = new ArrayList<>();

    // ---- runtime state ----
    public transient long startTime;
    public transient List<Command> commands = new ArrayList<>();
    public transient List<Order> orders = new ArrayList<>();

    public static class Ad { public String image, link; }
    public static class Place { public String name; public double lat, lng; }

    public static class User {
        public int id;
        public String login, password, name, contact, phone, gender = "1", timeZone = "8";
        public String warnStr = "1-1-1-1-1-1-1-1-1-1-1-1-1-1-1-1-1";
    }

    public static class Device {
        public int id, owner, model;
        public String sn, name, sim = "", sendCommand = "0-0-0-0-0";
        public double hireDays = 3650;           // seed: days after start
        public transient long hireExpire;         // epoch ms
        public int armed, duandian, hornSwitch = 1, zhudian, oilCut, fence;
        public Map<String, String> settings = new LinkedHashMap<>();
        public List<Position> positions = new ArrayList<>();
        public List<Alarm> alarms = new ArrayList<>();
        public List<Geofence> geofences = new ArrayList<>();
        public List<Step> steps = new ArrayList<>();
        public List<Photo> photos = new ArrayList<>();
        public List<Voice> voices = new ArrayList<>();
        public Insurance insurance;               // null: none

        public Position last() { return positions.isEmpty() ? null : positions.get(positions.size() - 1); }
    }

    /** A fix. {@code min} is the seed's "minutes before start"; {@code time} the epoch ms used. */
    public static class Position {
        public double min, lat, lng, speed;
        public int course, gps = 1;               // gps: 0 LBS, 1 satellite, 2 WIFI
        public long time;
    }

    /** type = index of the alarm in the 17-flag warnStr (3 SOS .. 16 defence area 4). */
    public static class Alarm { public int id, type, red; public double min; public long time; }

    public static class Geofence { public int id; public String name; public double lat, lng, radius, min; public long time; }

    /** A day's record; daysAgo 0 = today in the caller's time zone. */
    public static class Step { public int daysAgo, step, sleepCount; }

    public static class Photo { public int id; public String file; public double min; public long time; }

    public static class Voice { public int id; public String file; public double min; public long time; }

    public static class Insurance {
        public int id;
        public String name = "", idCard = "", mobile = "", vin = "", no = "", indemnityPrice = "",
                price = "", status = "0", describe = "";
        public List<String> imgs = new ArrayList<>();        // paths under /data
        public List<String> imgStatus = new ArrayList<>();   // "0" pending, "1" accepted, "2" retake
        public double min; public long time;
    }

    public static class Command {
        public int id, deviceId, answered;
        public String type, param, responseText = "";
        public long sendTime, responseTime;
    }

    public static class Order {
        public int id, deviceId, totalFee, businessType;
        public String businessObj, prepayId, nonce, timestamp;
        public long time;
    }

    public static Model load(File seed) throws IOException {
        Model m;
        try (Reader r = Files.newBufferedReader(seed.toPath(), StandardCharsets.UTF_8)) {
            m = new Gson().fromJson(r, Model.class);
        }
        m.startTime = System.currentTimeMillis();
        for (Device d : m.devices) {
            d.hireExpire = m.ago(-d.hireDays * 1440);
            for (Position p : d.positions) p.time = m.ago(p.min);
            d.positions.sort((a, b) -> Long.compare(a.time, b.time));
            for (Alarm a : d.alarms) a.time = m.ago(a.min);
            for (Geofence g : d.geofences) g.time = m.ago(g.min);
            for (Photo p : d.photos) p.time = m.ago(p.min);
            for (Voice v : d.voices) v.time = m.ago(v.min);
            if (d.insurance != null) d.insurance.time = m.ago(d.insurance.min);
        }
        return m;
    }

    long ago(double minutes) { return startTime - (long) (minutes * MINUTE); }

    // ---- look-ups ----
    public User user(int id) { return users.stream().filter(u -> u.id == id).findFirst().orElse(null); }
    public User userByLogin(String login) {
        return users.stream().filter(u -> u.login.equalsIgnoreCase(login)).findFirst().orElse(null);
    }
    public Device device(int id) { return devices.stream().filter(d -> d.id == id).findFirst().orElse(null); }
    public Device deviceBySn(String sn) { return devices.stream().filter(d -> d.sn.equals(sn)).findFirst().orElse(null); }
    public List<Device> devicesOf(int userId) { return devices.stream().filter(d -> d.owner == userId && userId > 0).toList(); }
    public Command command(int id) { return commands.stream().filter(c -> c.id == id).findFirst().orElse(null); }

    public int nextAlarmId() { return 1 + devices.stream().flatMap(d -> d.alarms.stream()).mapToInt(a -> a.id).max().orElse(0); }
    public int nextGeofenceId() { return 1 + devices.stream().flatMap(d -> d.geofences.stream()).mapToInt(g -> g.id).max().orElse(0); }
    public int nextInsuranceId() {
        return 1 + devices.stream().filter(d -> d.insurance != null).mapToInt(d -> d.insurance.id).max().orElse(0);
    }

    /** Adds an alarm of the given type (warnStr index) that the device raised just now. */
    public Alarm addAlarm(Device d, int type, boolean red) {
        Alarm a = new Alarm();
        a.id = nextAlarmId(); a.type = type; a.red = red ? 1 : 0; a.time = System.currentTimeMillis();
        d.alarms.add(a);
        return a;
    }

    /** Adds a fix taken now (the device reports in). */
    public Position addPosition(Device d, double lat, double lng, double speed, int course) {
        Position p = new Position();
        p.lat = lat; p.lng = lng; p.speed = speed; p.course = course; p.time = System.currentTimeMillis();
        d.positions.add(p);
        return p;
    }

    // ---- device state ----
    /** 0 not enabled (no fix), 1 moving, 2 stationary, 3 offline, 4 hire expired. */
    public static int status(Device d, long now) {
        if (d.hireExpire < now) return 4;
        Position p = d.last();
        if (p == null) return 0;
        if (now - p.time > OFFLINE_AFTER) return 3;
        return p.speed > 0 ? 1 : 2;
    }

    /** Start of the parked run the i-th fix belongs to, or -1 when it is moving. */
    static long stopStart(Device d, int i) {
        if (d.positions.get(i).speed > 0) return -1;
        while (i > 0 && d.positions.get(i - 1).speed <= 0) i--;
        return d.positions.get(i).time;
    }

    /** Minutes parked for the i-th fix: from the run's start to the next moving fix (or now). */
    static long parkedMinutes(Device d, int i, long now) {
        long start = stopStart(d, i);
        if (start < 0) return 0;
        int j = i;
        while (j < d.positions.size() && d.positions.get(j).speed <= 0) j++;
        long end = j < d.positions.size() ? d.positions.get(j).time : now;
        return Math.max(0, (end - start) / MINUTE);
    }
}
