// Stand-ins for the servers the app talks to, none of which can be had here. Run it with
// `java stubs/StubServers.java [catalogue folder] [keystore]` (single-file launch); it serves on
// this machine only:
// - the downloads host's file server (downloads.example), over HTTPS on 127.0.0.1:443 with the
//   self-signed key that stubs/with-stubs.sh makes in target/stub-keystore.p12, serving the sample
//   catalogue in stubs/catalogue (the app reaches it through jdk.net.hosts.file = stubs/hosts and
//   trusts the key through javax.net.ssl.trustStore);
// - the render server on 127.0.0.1:19999, named in the catalogue's servers.json. A renderer is not
//   rebuilt: it answers RenderTask's protocol with a simple transform of the uploaded picture,
//   chosen by the style (inverted, grey or sepia), and metadata JSON with "tags";
// - the RFC 868 time server (time.nist.gov) on 127.0.0.1:37 (the app reaches it through
//   jdk.net.hosts.file = stubs/hosts).
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServers {
    static final int HTTPS_PORT = 443;
    static final int RENDER_PORT = 19999;
    static final int TIME_PORT = 37;

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : "stubs/catalogue").getCanonicalFile();
        InetAddress loopback = InetAddress.getLoopbackAddress();

        char[] password = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args.length > 1 ? args[1] : "target/stub-keystore.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer http = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 16);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/", exchange -> {
            // The request's path picks the file.
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean found = file.toPath().startsWith(root.toPath()) && file.isFile();
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();

        serve(new ServerSocket(RENDER_PORT, 16, loopback), StubServers::render);
        serve(new ServerSocket(TIME_PORT, 16, loopback), socket -> {
            long seconds = System.currentTimeMillis() / 1000L + 2208988800L;
            OutputStream out = socket.getOutputStream();
            out.write(new byte[] {(byte) (seconds >> 24), (byte) (seconds >> 16), (byte) (seconds >> 8), (byte) seconds});
            out.flush();
        });
        System.out.println("stub servers ready: https " + HTTPS_PORT + ", render " + RENDER_PORT + ", time " + TIME_PORT);
    }

    interface Handler {
        void handle(Socket socket) throws IOException;
    }

    static void serve(ServerSocket server, Handler handler) {
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try (Socket s = socket) {
                            handler.handle(s);
                        } catch (IOException e) {
                            System.err.println("stub server: " + e);
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.start();
    }

    static String readField(DataInputStream in, int width) throws IOException {
        byte[] field = new byte[width];
        in.readFully(field);
        return new String(field, StandardCharsets.US_ASCII).trim();
    }

    /**
     * Request: "  2", one sharpen digit, the picture's length in 20 characters, the picture, the
     * style id in 4 characters. Reply: the metadata length in 20 characters, the metadata, the
     * rendered JPEG.
     */
    static void render(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        if (!readField(in, 3).equals("2")) throw new IOException("unknown request");
        int sharpenId = Integer.parseInt(readField(in, 1));
        byte[] picture = new byte[Integer.parseInt(readField(in, 20))];
        in.readFully(picture);
        int styleId = Integer.parseInt(readField(in, 4));

        BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
        if (image == null) throw new IOException("not a picture");
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                int grey = (r * 30 + g * 59 + b * 11) / 100;
                switch (styleId % 3) {
                    case 0: r = 255 - r; g = 255 - g; b = 255 - b; break;
                    case 1: r = grey; g = grey; b = grey; break;
                    default: r = Math.min(255, grey + 40); g = Math.min(255, grey + 20); b = Math.max(0, grey - 20);
                }
                result.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(result, "jpg", jpeg);

        String[] looks = {"inverted", "grey", "sepia"};
        byte[] metadata = ("{\"tags\":\"#artboard #style" + styleId + " #" + looks[styleId % 3]
                + " #sharpen" + sharpenId + "\"}").getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(String.format("%20d", metadata.length).getBytes(StandardCharsets.US_ASCII));
        out.write(metadata);
        jpeg.writeTo(out);
        out.flush();
    }
}
