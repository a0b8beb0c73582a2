// Starts the stand-ins of the app's two servers (the social network on 127.0.0.1:3010 and the
// app's backend on 127.0.0.1:3008 with socket.io on 3138) from one JSON data file, in the format
// of stubs/sample.json. Tests call Stubs.start(json) and stop(); main(path) keeps them running.
package com.rennelio.stubs;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Stubs {

    public final SocialNetworkStub social;
    public final BackendStub backend;

    private Stubs(SocialNetworkStub social, BackendStub backend) {
        this.social = social;
        this.backend = backend;
    }

    /** Starts both stand-ins on their default ports with the data given as JSON text. */
    public static Stubs start(String json) throws Exception {
        JSONObject data = new JSONObject(json);
        SocialNetworkStub social = new SocialNetworkStub(data, SocialNetworkStub.DEFAULT_PORT).start();
        try {
            BackendStub backend = new BackendStub(data, social, BackendStub.DEFAULT_PORT, BackendStub.DEFAULT_SOCKET_PORT).start();
            return new Stubs(social, backend);
        } catch (Exception e) {
            social.stop();
            throw e;
        }
    }

    public SocialNetworkStub social() {
        return social;
    }

    public BackendStub backend() {
        return backend;
    }

    public void stop() {
        backend.stop();
        social.stop();
    }

    /** Usage: Stubs path/to/data.json */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Stubs <data.json>");
            System.exit(2);
        }
        final Stubs stubs = start(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                stubs.stop();
            }
        }));
        System.out.println("social network on 127.0.0.1:" + SocialNetworkStub.DEFAULT_PORT + ", backend on 127.0.0.1:"
                + BackendStub.DEFAULT_PORT + " (socket.io " + BackendStub.DEFAULT_SOCKET_PORT + ")");
        Thread.currentThread().join();
    }
}
