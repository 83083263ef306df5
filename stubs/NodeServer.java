// Stand-in for the packet node's telnet port, for trying the Xweb applet: not a node. It greets,
// sends each line back with the node's CR LF line ends, and on "bye" says goodbye and closes the
// connection. A first line CONNECT host:port HTTP/1.0 (proxy mode) is answered as the node's web
// port would, after its header lines up to the blank one.
// Run: java stubs/NodeServer.java [port]   (9999 by default, the applet's default)
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class NodeServer
{
	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9999;
		ServerSocket server = new ServerSocket(port,50,InetAddress.getLoopbackAddress());
		System.out.println("Node stand-in listening on port "+port);
		while (true)
		{
			Socket skt = server.accept();
			new Thread(() -> serve(skt)).start();
		}
	}

	static void send(PrintWriter tx, String line)
	{
		tx.print(line+"\r\n");
		tx.flush();
	}

	static void serve(Socket skt)
	{
		try (skt)
		{
			BufferedReader rx = new BufferedReader(new InputStreamReader(skt.getInputStream()));
			PrintWriter tx = new PrintWriter(skt.getOutputStream());
			String line = null;
			// A proxy client sends CONNECT at once; a telnet client waits for the greeting.
			skt.setSoTimeout(500);
			try { line = rx.readLine(); }
			catch (SocketTimeoutException e) {}
			skt.setSoTimeout(0);
			if (line != null && line.startsWith("CONNECT "))
			{
				while ((line = rx.readLine()) != null && !line.isEmpty());
				send(tx,"HTTP/1.0 200 Connection established");
				send(tx,"");
				line = null;
			}
			send(tx,"Welcome to the node stand-in. Lines are sent back; bye ends the session.");
			while (line != null || (line = rx.readLine()) != null)
			{
				if (line.equals("bye"))
				{
					send(tx,"Goodbye");
					break;
				}
				send(tx,line);
				line = null;
			}
		}
		catch (IOException e)
		{
			System.out.println(e);
		}
	}
}
