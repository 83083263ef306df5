// Stand-in for the web browser that hosts the Xweb applet: not a browser, only the part of one
// that Xweb calls. Each name=value argument answers getParameter as a page's <param> tag would,
// and the code base is http://localhost/, so the applet connects back to this machine.
// Run: java -cp target/classes stubs/AppletHost.java name=value ...
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("removal")
public class AppletHost
{
	public static void main(String[] args) throws Exception
	{
		Map<String,String> params = new HashMap<>();
		for (String arg : args)
		{
			int i = arg.indexOf('=');
			if (i > 0) params.put(arg.substring(0,i),arg.substring(i+1));
		}
		URL base = new URL("http://localhost/");
		Xweb applet = new Xweb();
		applet.setStub(new AppletStub()
		{
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return params.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		});
		Frame frame = new Frame("Xweb");
		// Closing the window leaves the page: the applet is stopped, then the host ends.
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent event)
			{
				applet.stop();
				System.exit(0);
			}
		});
		frame.add(applet);
		applet.init();
		applet.start();
		frame.pack();
		frame.setVisible(true);
	}
}
