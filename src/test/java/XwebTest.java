/*
 * JUnit tests for the Xweb applet, with the test class acting as both the hosting browser and the
 * remote node. Each test gets a fresh loopback server socket, and its port goes into the parameter
 * map that the stub serves to the applet. Helpers press buttons and the Enter key by handing AWT
 * 1.0 events straight to handleEvent. Because a reader thread fills the viewport asynchronously,
 * results are polled until they appear or about five seconds pass.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Color;
import java.awt.Event;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Plays the browser (an AppletStub with the page's parameters) and, with a ServerSocket, the node.
@SuppressWarnings("removal")
public class XwebTest
{
	/**
	 * Read through the stub on every getParameter call, so a test must put its entries before open
	 * runs init.
	 */
	Map<String,String> params = new HashMap<>();
	ServerSocket node;
	Xweb applet;

	@Before
	public void listen() throws Exception
	{
		// Port 0 picks any free port, and binding to loopback keeps the listener local to the
		// machine.
		node = new ServerSocket(0,1,InetAddress.getLoopbackAddress());
		params.put("port",""+node.getLocalPort());
	}

	@After
	public void close() throws Exception
	{
		// Stays null when a test never opened the applet.
		if (applet != null) applet.stop();
		node.close();
	}

	void open() throws Exception
	{
		URL base = new URL("http://localhost/");
		applet = new Xweb();
		applet.setStub(new AppletStub()
		{
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return params.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		});
		applet.init();
		applet.start();
	}

	void click(Button button)
	{
		// A button press is simulated as a GOT_FOCUS event whose target is that button.
		applet.handleEvent(new Event(button,Event.GOT_FOCUS,null));
	}

	void enter(String line)
	{
		applet.cmdline.setText(line);
		// A KEY_PRESS event with key ENTER, targeted at the command line, stands in for pressing
		// Return there.
		applet.handleEvent(new Event(applet.cmdline,0,Event.KEY_PRESS,0,0,Event.ENTER,0));
	}

	Socket login() throws Exception
	{
		// Lets a test open the applet itself beforehand, or leave that to this method.
		if (applet == null) open();
		click(applet.logButton);
		Socket peer = node.accept();
		// Bounds the tests' own reads from the socket so a missing line fails the test rather than
		// hanging it.
		peer.setSoTimeout(5000);
		// The node greets first, as a real one does, so the reader thread is past its first read
		// before a test can stop it.
		peer.getOutputStream().write("hello\r\nnode\r\n".getBytes());
		waitFor("hello\nnode\n");
		return peer;
	}

	void waitFor(String text) throws Exception
	{
		// Polls up to 100 times at 50 ms intervals; the assertion message then shows the whole
		// viewport.
		for (int i = 0; i < 100 && !applet.viewport.getText().contains(text); i++) Thread.sleep(50);
		assertTrue(applet.viewport.getText(),applet.viewport.getText().contains(text));
	}

	void assertDisconnected() throws Exception
	{
		waitFor("*** Disconnected");
		assertEquals(" Disconnected",applet.cstatus.getText());
		assertEquals("Login",applet.logButton.getLabel());
	}

	@Test
	public void parametersTakeEffectOrFallBack() throws Exception
	{
		// A rows value of "abc" cannot be parsed, so 20 is expected as the fallback, while cols 40
		// is taken as given.
		params.put("rows","abc");
		params.put("cols","40");
		params.put("textColor","#FFFF00");
		open();
		assertEquals(20,applet.viewport.getRows());
		assertEquals(40,applet.viewport.getColumns());
		assertEquals(Color.black,applet.viewport.getBackground());
		assertEquals(Color.yellow,applet.viewport.getForeground());
		assertEquals(Color.black,applet.cmdline.getBackground());
		assertEquals(Color.yellow,applet.cmdline.getForeground());
	}

	@Test
	public void loginShowsWhatTheNodeSends() throws Exception
	{
		login();
		// The node's CR LF line ends are expected to appear as plain newlines after the Trying
		// line.
		assertEquals("Trying localhost:"+node.getLocalPort()+"\nhello\nnode\n",applet.viewport.getText());
		assertEquals(" Connected",applet.cstatus.getText());
		assertEquals("Logout",applet.logButton.getLabel());
	}

	@Test
	public void enterSendsTheLineOnlyWhenConnected() throws Exception
	{
		open();
		enter("idle");
		// While disconnected, the entered line is expected to be cleared and dropped without being
		// echoed.
		assertEquals("",applet.cmdline.getText());
		assertEquals("",applet.viewport.getText());
		Socket peer = login();
		enter("mheard");
		assertEquals("mheard",new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine());
		assertTrue(applet.viewport.getText().endsWith("\nmheard\n"));
		assertEquals("",applet.cmdline.getText());
	}

	@Test
	public void proxyModeSendsConnectFirst() throws Exception
	{
		params.put("mode","proxy");
		BufferedReader rx = new BufferedReader(new InputStreamReader(login().getInputStream()));
		// In proxy mode the node must see a CONNECT request line followed by a blank header end.
		assertEquals("CONNECT local:23 HTTP/1.0",rx.readLine());
		assertEquals("",rx.readLine());
	}

	@Test
	public void eraseEmptiesTheViewport() throws Exception
	{
		login();
		click(applet.eraseButton);
		assertEquals("",applet.viewport.getText());
	}

	@Test
	public void logoutClosesTheConnection() throws Exception
	{
		Socket peer = login();
		click(applet.logButton);
		// A read of -1 means end of stream: the applet closed its side.
		assertEquals(-1,peer.getInputStream().read());
		assertDisconnected();
	}

	@Test
	public void nodeClosingTearsTheSessionDown() throws Exception
	{
		login().close();
		assertDisconnected();
		// A reset connection fails the read: the session goes down and the reader ends.
		Socket peer = login();
		// A linger time of zero makes close send a reset instead of a normal close.
		peer.setSoLinger(true,0);
		peer.close();
		assertDisconnected();
		applet.thread.join(5000);
		assertFalse(applet.thread.isAlive());
	}

	@Test
	public void nobodyListeningStaysDisconnected() throws Exception
	{
		// With the listener gone, the connect attempt is refused.
		node.close();
		open();
		click(applet.logButton);
		assertTrue(applet.viewport.getText().contains("\n2: java.net.ConnectException"));
		assertFalse(applet.connected);
		assertEquals("Login",applet.logButton.getLabel());
	}

	@Test
	public void leavingThePageLogsOut() throws Exception
	{
		Socket peer = login();
		applet.stop();
		assertEquals(-1,peer.getInputStream().read());
		assertFalse(applet.connected);
	}
}
