// Stand-in for gomobile's runtime class go.Seq (no registry serves it): it only loads the native
// library gojni, as gomobile's does, before Valtezo's natives are called.
package go;

public final class Seq {
    static {
        System.loadLibrary("gojni");
    }

    private Seq() {}

    public static void touch() {
    }
}
