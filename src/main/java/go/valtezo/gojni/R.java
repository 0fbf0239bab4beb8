package go.valtezo.gojni;

public final class R {
    private R() {}
}
