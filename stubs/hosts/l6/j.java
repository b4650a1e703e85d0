/* Stand-in for a scan result: name, address, id. */
package l6;

public class j {
    public final String a;
    public final String b;
    public final String c;

    public j(String name, String address, String id) {
        this.a = name;
        this.b = address;
        this.c = id;
    }
}
