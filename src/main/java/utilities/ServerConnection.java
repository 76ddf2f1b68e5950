package utilities;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * HTTP connection to a kiosk server: the local one on localhost:8000, or the central one named by
 * SERVER_HOST and SERVER_PORT. Requests and answers are JSON objects.
 */
public class ServerConnection {
    private static final Duration TIMEOUT = Duration.ofSeconds(5);
    private static final HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    private final String host;
    private final int port;

    public ServerConnection(String host, int port) {
        this.host = host;
        this.port = port;
    }

    // The central server
    public ServerConnection() {
        this(System.getenv().getOrDefault("SERVER_HOST", "server.example"), Integer.parseInt(System.getenv().getOrDefault("SERVER_PORT", "80")));
    }

    public boolean ping() throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(uri("ping")).timeout(TIMEOUT).build();
        return client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode() == 200;
    }

    // True when a TCP connection to the server opens
    public boolean pingOld() throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), (int) TIMEOUT.toMillis());
            return true;
        }
    }

    // POSTs the body to /endpoint; no answer, or a status other than 200, throws unchecked.
    public JsonObject submitRequest(JsonObject body, String endpoint) {
        HttpRequest request = HttpRequest.newBuilder(uri(endpoint)).timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("No answer from " + uri(endpoint), e);
        }
        if (response.statusCode() != 200) {
            throw new IllegalStateException(endpoint + " answered status " + response.statusCode());
        }
        return Json.createReader(new StringReader(response.body())).readObject();
    }

    private URI uri(String endpoint) {
        return URI.create("http://" + host + ":" + port + "/" + endpoint);
    }
}
