package ru.talmelia.MirageInformer;

import org.junit.After;

import stubs.MirageServer;

/** The app under its host against the server stand-in; each test starts both, and both close after it. */
public abstract class AppTest {

    /** The data file's change that makes gbr1 a free crew, so that its login sends no status. */
    static final String[] FREE_CREW = {"user|gbr1|1111|1\n", "user|gbr1|1111|1|1|0\n"};

    MirageServer server;
    Host host;

    @After
    public void closeApp() throws Exception {
        if (host != null) host.close();
        if (server != null) server.stop();
    }

    /** Starts the app on the given host and logs in to the given server as gbr1. */
    void logIn(MirageServer s, Host h) {
        server = s;
        host = h;
        host.start();
        host.login("127.0.0.1", server.port(), "gbr1", "1111");
    }

    /** Logs in as a free crew and waits for the map screen. */
    MainMapActivity logInToTheMap() throws Exception {
        logIn(Host.server(FREE_CREW), new Host());
        host.until("map screen", 10000, () -> host.front() instanceof MainMapActivity);
        return (MainMapActivity) host.front();
    }
}
