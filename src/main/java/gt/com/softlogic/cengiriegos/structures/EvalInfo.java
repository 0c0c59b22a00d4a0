/*
 * A bean for one stored evaluation. It holds an index, a server id, the system type and name, a
 * start date, coordinates, altitude, and requredMessage text. The string fields start empty rather
 * than null. Every field has a getter, and every field except altitude also has a setter.
 */
package gt.com.softlogic.cengiriegos.structures;

/**
 * A stored evaluation. A Java bean, since callers use both getters and property syntax.
 */
public class EvalInfo {
    /**
     * This is the value the tests pass as EXTRA_INDEX and use in stored keys such as
     * volume_<index>.
     */
    private long index;
    private int id;
    /**
     * A new instance has non-null strings, so readers need no null checks.
     */
    private String type = "";
    private String name = "";
    private String initial_date = "";
    private double lat;
    private double lng;
    private double altitude;
    private String requredMessage = "";

    public long getIndex() { return index; }
    public void setIndex(long index) { this.index = index; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getInitial_date() { return initial_date; }
    public void setInitial_date(String initial_date) { this.initial_date = initial_date; }
    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }
    public double getLng() { return lng; }
    public void setLng(double lng) { this.lng = lng; }
    public double getAltitude() { return altitude; }
    public String getRequredMessage() { return requredMessage; }
    public void setRequredMessage(String requredMessage) { this.requredMessage = requredMessage; }
}
