// Stand-in for the client's sign.signlink, which this project does not hold:
// only the field that getBCVer reads. Put the real client's classes on the
// classpath in its place.
package sign;

public class signlink {

    public static int clientversion = 317;

}
