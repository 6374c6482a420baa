/*
 * Starts the desktop and web application from one main method. It sets the Swing look and feel,
 * then fills system properties for logging, Hazelcast, HTTPS and the web theme, and sets the JVM
 * time zone. It copies a bundled keystore to a temp file and points storeLocation at it. All of
 * this runs before GuiceContext.inject(), and only then is the tray icon built, so its menu can
 * pull objects from the injector. The tray shows a starting message at once and a ready or failure
 * message when the injector's loading future completes.
 */
package za.co.seltavia.bundle;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.themes.FlatMacDarkLaf;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.GuiceContext;
import com.guicedee.guicedinjection.properties.GlobalProperties;
import com.guicedee.vertx.spi.VertX;
import com.jwebmp.core.base.angular.implementations.AngularTSPostStartup;
import com.jwebmp.core.base.angular.modules.services.angular.AngularRoutingModule;
import com.jwebmp.core.base.angular.modules.services.angular.SameUrlNavigationType;
import com.jwebmp.core.utilities.regex.RegularExpressionsDTO;
import com.jwebmp.plugins.aggridenterprise.AgGridEnterprisePageConfigurator;
import com.jwebmp.webawesome.components.WebAwesomePageConfigurator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.ZoneId;
import java.util.TimeZone;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.apache.commons.io.IOUtils;

import za.co.seltavia.bundle.gui.GraderEmulatorGUI;
import za.co.seltavia.bundle.gui.grader.GraderManagementGUI;
import za.co.seltavia.web.assist.BootWebAssist;

/**
 * system tray application for launching the uwe-assist gui applications.
 * <p>
 * this class provides a system tray interface with the following functions:<br>
 * 1. grader management - opens the grader management interface<br>
 * 2. server simulation - opens the server simulation interface<br>
 * 3. shutdown - exits the application<br>
 */
@VertX(blockedThreadCheckInterval = 10000L)
public class BootUWE
{
	/**
	 * The GUI fields start null and are filled on the first menu click, then reused so later
	 * clicks show the same window.
	 */
	private static SystemTray tray;
	private static TrayIcon trayIcon;
	private static GraderManagementGUI graderManagementGUI;
	private static GraderEmulatorGUI serverSimulationGUI;
	


	
	/**
	 * Does nothing, including setting the grid license key, when the platform has no system tray;
	 * any later failure is only logged and the application keeps running without a tray.
	 */
	private static void setupSystemTray()
	{
		if (!SystemTray.isSupported())
		{
			System.out.println("SystemTray is not supported");
			return;
		}

		AgGridEnterprisePageConfigurator.setAG_GRID_LICENSE_KEY("AG_GRID_LICENSE_KEY_PLACEHOLDER"

		);
		try
		{

			// Load a simple icon - using a colored square as fallback
			Image image;
			try
			{
				// The name is relative to this class's package, so the lookup is
				// za/co/seltavia/bundle/UWE-ASSIST_02.png on the classpath.
				InputStream iconStream = BootUWE.class.getResourceAsStream("UWE-ASSIST_02.png");
				if (iconStream != null)
				{
					image = Toolkit.getDefaultToolkit().createImage(IOUtils.toByteArray(iconStream));
					iconStream.close();
				}
				else
				{
					System.err.println("Icon resource not found, using default icon");
					// Fallback 16x16 green square; drawRect(0, 0, 15, 15) covers pixels 0 through
					// 15, giving a one-pixel black border on all four edges.
					image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
					Graphics2D g = (Graphics2D) image.getGraphics();
					g.setColor(Color.GREEN);
					g.fillRect(0, 0, 16, 16);
					g.setColor(Color.BLACK);
					g.drawRect(0, 0, 15, 15);
					g.dispose();
				}
			}
			catch (IOException ex)
			{
				// A read failure falls back to the same drawn square as a missing resource.
				System.err.println("Error loading icon: " + ex.getMessage());
				// Create a default icon
				image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = (Graphics2D) image.getGraphics();
				g.setColor(Color.GREEN);
				g.fillRect(0, 0, 16, 16);
				g.setColor(Color.BLACK);
				g.drawRect(0, 0, 15, 15);
				g.dispose();
			}

			// Create popup menu
			PopupMenu popup = new PopupMenu();

			// Grader Management menu item
			MenuItem graderItem = new MenuItem("Grader Management");
			graderItem.addActionListener(event -> {
				if (graderManagementGUI == null)
				{
					graderManagementGUI = new GraderManagementGUI();
				}
				graderManagementGUI.showGUI();
			});
			popup.add(graderItem);

			// Server Simulation menu item
			MenuItem serverItem = new MenuItem("Server Simulation");
			serverItem.addActionListener(event -> {
				if (serverSimulationGUI == null)
				{
					// Unlike the grader window, this one comes from the injector so its
					// dependencies are filled; this works because main calls setupSystemTray only
					// after inject().
					serverSimulationGUI = IGuiceContext.get(GraderEmulatorGUI.class);
				}
				serverSimulationGUI.showGUI();
			});
			popup.add(serverItem);

			popup.addSeparator();

			// Shutdown menu item
			MenuItem exitItem = new MenuItem("Shutdown");
			exitItem.addActionListener(event -> {
				System.out.println("Shutting down...");
				// Ends the JVM with status 0; normal exit also deletes the temp keystore marked
				// with deleteOnExit.
				System.exit(0);
			});
			popup.add(exitItem);

			// Create tray icon
			trayIcon = new TrayIcon(image, "UWE Assist", popup);
			// Lets the tray scale the image to its own icon size, so the 16x16 fallback and the
			// loaded icon both fit.
			trayIcon.setImageAutoSize(true);

			// Add tray icon to system tray
			tray = SystemTray.getSystemTray();
			// Throws if the tray rejects the icon; the outer catch logs it and the menu is never
			// shown.
			tray.add(trayIcon);

			trayIcon.setImage(image);
			trayIcon.setToolTip("UWE Assist");
			trayIcon.displayMessage("UWE Assist",
					"UWE is starting...",
					TrayIcon.MessageType.INFO);

			// Runs when loading finishes; a failed start is announced as such, not as ready.
			IGuiceContext.instance()
			             .getLoadingFinished()
			             .onComplete(booleanAsyncResult -> {
				             // Runs once the injector finishes loading; on failure the message
				             // carries the cause and uses the error icon.
				             trayIcon.displayMessage("UWE Assist",
						             booleanAsyncResult.succeeded() ? "UWE is ready!" : "UWE failed to start: " + booleanAsyncResult.cause(),
						             booleanAsyncResult.succeeded() ? TrayIcon.MessageType.INFO : TrayIcon.MessageType.ERROR);
			             });

		}
		catch (Exception e)
		{
			System.err.println("Error setting up system tray: " + e.getMessage());
			e.printStackTrace();
		}
	}
	public static void main(String[] args)
			throws IOException
	{
		
		// Configure FlatLaf window decorations
		System.setProperty("flatlaf.useWindowDecorations", "true");
		System.setProperty("flatlaf.menuBarEmbedded", "true");
		JFrame.setDefaultLookAndFeelDecorated(true);
		JDialog.setDefaultLookAndFeelDecorated(true);
		
		// Install FlatLaf macOS dark theme
		FlatLaf.setup(new FlatMacDarkLaf());
		AngularRoutingModule.getOptions().setOnSameUrlNavigation(SameUrlNavigationType.Reload);

		// Routes java.util.logging and Vert.x logging into Log4j2, set before inject() starts
		// those libraries.
		System.setProperty("java.util.logging.manager", "org.apache.logging.log4j.jul.LogManager");
		System.setProperty("vertx.logger-delegate-factory-class-name", "io.vertx.core.logging.Log4j2LogDelegateFactory");
		System.setProperty("log4j.level", "INFO");
		System.setProperty("hazelcast.metrics.enabled", "false");
		System.setProperty("hazelcast.logging.type", "log4j2");
		System.setProperty("hazelcast.phone.home.enabled", "false");
		System.setProperty("hazelcast.async-api", "true");

		WebAwesomePageConfigurator.setBasePath("https://app-host.example/webawesome/");

		// Adds this module's name, as declared in module-info, to the packages scanned at startup.
		GuiceContext.registerModuleForScanning.add("UWEAssist");

/* APPLICATION SECTION */

		System.setProperty("HTTP_ENABLED", "false");
		// Only the HTTPS listener is enabled; plain HTTP is switched off.
		System.setProperty("HTTPS_ENABLED", "true");

		System.setProperty("HTTPS_KEYSTORE", "app-host.example.p12");
		System.setProperty("HTTPS_KEYSTORE_PASSWORD", "KEYSTORE_PASSWORD_PLACEHOLDER");

		// Sets the zone for the whole JVM, so any date formatted without an explicit zone uses
		// Johannesburg time.
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneId.of("Africa/Johannesburg")));

		IGuiceContext.registerModule("za.co.seltavia.webassist");

		WebAwesomePageConfigurator.setThemePath("/webawesome/styles/themes/mellow.css");
		WebAwesomePageConfigurator.setBasePath("/webawesome/");
		WebAwesomePageConfigurator.setThemePalletName("wa-pallet-natural");
		WebAwesomePageConfigurator.setThemeClassName("wa-theme-mellow");
		WebAwesomePageConfigurator.setThemeBrandName("wa-brand-green");
		WebAwesomePageConfigurator.setFaKitCode("FA_KIT_CODE_PLACEHOLDER");

		Boolean localServer = Boolean.valueOf(GlobalProperties.getSystemPropertyOrEnvironment("isLocal", "false"));
		AngularTSPostStartup.buildApp = false;

		new RegularExpressionsDTO().addDefaults()
		                           .addPasswordRegex(10, true, false, true, false);

		/*APPLICATION SECTION END */

		// Copy the bundled keystore to a temporary file
		File f = File.createTempFile("uwelocal", "jks");
		f.deleteOnExit();
		try (InputStream inputStream = BootWebAssist.class.getResourceAsStream("uwelocal.jks");
		     FileOutputStream fos = new FileOutputStream(f))
		{
			// When the resource is absent the temp file stays empty, yet storeLocation is still
			// set to it below.
			if (inputStream != null)
			{
				IOUtils.copy(inputStream, fos);
			}
		}
		String resourcePath = f.getCanonicalPath();
		Integer.parseInt(GlobalProperties.getSystemPropertyOrEnvironment("webPort", "8080"));
		System.setProperty("storeLocation", resourcePath);


		System.setProperty("java.net.preferIPv4Stack", "true");

		// Starts injection after every property above is in place; the tray comes last so its menu
		// can use the injector.
		GuiceContext.instance()
		            .inject();

		// Setup system tray
		setupSystemTray();
	}
}
