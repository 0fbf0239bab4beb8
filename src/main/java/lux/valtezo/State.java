package lux.valtezo;

/** Состояние подключения: его ставит экран, читает Updater. */
final class State {

    enum Status { OFF, CONNECTING, ON }

    private static volatile Status status = Status.OFF;

    static Status status() { return status; }

    static void set(Status s) { status = s; }
}
