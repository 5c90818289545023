// Stand-in for Google Play services ConnectionResult (shortened name b.a.a.a.b.a_2): only its
// type is used; the stand-in client never fails to connect.
package b.a.a.a.b;

public class a_2 {
}
