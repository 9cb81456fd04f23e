/*
 * Stand-in for Mojang's profile API: an HTTP server on this machine's loopback address that answers
 * from the accounts it is given, by name (ignoring case) and by UUID without dashes, and 404 otherwise.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;

public final class ProfileApi {
    public static HttpServer start(List<Client.Account> accounts) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/users/profiles/minecraft/", exchange -> answer(exchange, accounts, (account, name) -> account.name().equalsIgnoreCase(name)));
        server.createContext("/user/profile/", exchange -> answer(exchange, accounts, (account, id) -> id(account).equalsIgnoreCase(id)));
        server.start();
        return server;
    }

    private static String id(Client.Account account) {
        return account.uuid().toString().replace("-", "");
    }

    /** Answers {"id", "name"} for the account that matches the rest of the path, or 404. */
    private static void answer(HttpExchange exchange, List<Client.Account> accounts, BiPredicate<Client.Account, String> matches) throws IOException {
        String key = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        Optional<Client.Account> account = accounts.stream().filter(a -> matches.test(a, key)).findFirst();
        byte[] body = account.map(a -> new Gson().toJson(Map.of("id", id(a), "name", a.name()))).orElse("").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(account.isPresent() ? 200 : 404, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
