// Replacement for the movies API, which can't be had here: a small local server on a localhost port.
// GET <base>/3.0 answers the movie of the day, chosen by the date from stubs/movies/catalogue.tsv
// (id, title, year, poster file a line), as JSON: id, title, year and the poster's absolute URL;
// GET /posters/<file> serves the poster images of stubs/movies/posters.
package moviesapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;

public class MoviesApi
{
	private static final Path FOLDER = Paths.get("stubs", "movies");

	private final HttpServer mServer;
	private final String mAddress;

	public MoviesApi() throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mAddress = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + mServer.getAddress().getPort();
		mServer.createContext("/api/motd/3.0", this::movieOfTheDay);
		mServer.createContext("/posters/", this::poster);
		mServer.start();
	}

	// The base address that the app's movies API setting takes.
	public String base()
	{
		return mAddress + "/api/motd";
	}

	public void stop()
	{
		mServer.stop(0);
	}

	private void movieOfTheDay( HttpExchange exchange ) throws IOException
	{
		List<String> catalogue = Files.readAllLines(FOLDER.resolve("catalogue.tsv"), StandardCharsets.UTF_8);
		String[] movie = catalogue.get((int) (LocalDate.now().toEpochDay() % catalogue.size())).split("\t");
		String json = "{\"id\":" + quote(movie[0]) + ",\"title\":" + quote(movie[1]) + ",\"year\":" + quote(movie[2])
				+ ",\"poster\":" + quote(mAddress + "/posters/" + movie[3]) + "}";
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
	}

	private void poster( HttpExchange exchange ) throws IOException
	{
		Path file = FOLDER.resolve("posters").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
		if (!Files.isRegularFile(file))
		{
			send(exchange, 404, new byte[0]);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		send(exchange, 200, Files.readAllBytes(file));
	}

	private static void send( HttpExchange exchange, int code, byte[] body ) throws IOException
	{
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private static String quote( String text )
	{
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
