import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that owns the game thread; the constructor starts that thread before the config tables
 * below are filled, so run() must not rely on them being ready.
 */
public final class GameCanvas extends Canvas implements Runnable
{

	private static short backgroundPixels[];
	private static BitmapFont headerFont;
	static BitmapFont cursorSprite2;
	private static Image backBuffer;
	private static Image logoImage;

	static final int angleTable[];
	static final int deltaTableC[];
	static final int bonusSlots[];
	static int screenState;
	static int assetsLoaded;

	private static Thread gameThread;
	private static boolean running;
	private static short animationData[];
	private static short frameDataB[][];
	private static int animFrames2[][];

	public GameCanvas()
	{
		running = true;
		setFullScreenMode(true);
		gameThread = new Thread(this);
		gameThread.start();
		// The assignment stores the load result in AppConfig.enabled, so the block runs only when
		// "/dataIGP" loads; enabled is overwritten at the end by whether any entry was found.
		if(AppConfig.enabled = AppConfig.loadData("/dataIGP", false))
		{
			String s[] = {
				"SPBK", "GANG", "ASP3", "OPERATOR", "URL-RECOMMEND", "ORANGE"
			};
			String s1[][] = {
				{
					"DEHO", "RF07", "DOGZ", ""
				}, {
					"MMN", "BBRK", "BRBO", ""
				}, {
					"OPERATOR", "SPORTS"
				}
			};
			int i = 0;
			try
			{
				// Reads "URL-ORANGE", the last name in s; a missing or non-numeric value leaves i
				// at 0, so orangeMode is only true for exactly "1".
				i = Integer.parseInt(GloftBVB.instance.getAppProperty(new StringBuffer().append("URL-").append(s[s.length - 1]).toString()));
			}
			catch(Exception _ex) { }
			AppConfig.orangeMode = i == 1;
			if(!AppConfig.orangeMode)
				try
				{
					AppConfig.recommendUrl = GloftBVB.instance.getAppProperty("URL-RECOMMEND");
					// Drops any text before the first "http"; if there is none, indexOf gives -1,
					// substring throws and the catch leaves the value unchecked.
					AppConfig.checkUrl(AppConfig.recommendUrl = AppConfig.recommendUrl.substring(AppConfig.recommendUrl.toLowerCase().indexOf("http")), true);
				}
				catch(Exception _ex) { }
			AppConfig.entryCount = 0;
			AppConfig.entryIds = new int[9];
			AppConfig.entryUrls = new String[9];
			AppConfig.listUrls = new String[3][];
			AppConfig.listIndices = new int[3][];
			AppConfig.listTextIds = new int[3][];
			AppConfig.listCounts = new int[3];
			AppConfig.listUrls[0] = new String[4];
			AppConfig.listIndices[0] = new int[4];
			AppConfig.listTextIds[0] = new int[4];
			AppConfig.listUrls[1] = new String[4];
			AppConfig.listIndices[1] = new int[4];
			AppConfig.listTextIds[1] = new int[4];
			AppConfig.listUrls[2] = new String[2];
			AppConfig.listIndices[2] = new int[2];
			AppConfig.listTextIds[2] = new int[2];
			int j = 0;
			for(int l = 0; l < 9; l++)
			{
				if(AppConfig.orangeMode)
				{
					// Orange mode skips the three list entries 3, 4 and 5 entirely.
					if(l == -1 || l == 3 || l == 4 || l == 5)
						continue;
				}
				else
				if(l == 6)
				{
					// Slot 6 still consumes a name from s, so later slots keep their property
					// names.
					j++;
					continue;
				}
				if(l == -1 || l == 3 || l == 4 || l == 5)
				{
					int j1 = 0;
					int l1 = 12;
					if(l == 4)
					{
						j1 = 1;
						l1 = 16;
					}
					if(l == 5)
					{
						j1 = 2;
						l1 = 20;
					}
					int i2 = 0;
					for(int j2 = 0; j2 < s1[j1].length; j2++)
					{
						String s3 = s1[j1][j2];
						String s2;
						// The last name in each of the first two lists is blank, so it maps to the
						// bare prefix; list 2 always adds a suffix.
						if(j2 < s1[j1].length - 1 || j1 == 2)
							s2 = new StringBuffer().append(AppConfig.listPrefixes[j1]).append("-").append(s3).toString();
						else
							s2 = AppConfig.listPrefixes[j1];
						if(!AppConfig.checkUrl(s2 = GloftBVB.instance.getAppProperty(s2), false))
						{
							continue;
						}
						AppConfig.listUrls[j1][i2] = s2;
						AppConfig.listIndices[j1][i2++] = j2;
						// Text ids start at 12, 16 or 20 per list; e.g. list 1, item 2 gives 18.
						AppConfig.listTextIds[j1][j2] = l1 + j2;
					}

					if(i2 > 0)
					{
						AppConfig.entryIds[AppConfig.entryCount++] = l;
						AppConfig.listCounts[j1] = i2;
					}
				} else
				if(l != 7)
				{
					AppConfig.entryUrls[l] = GloftBVB.instance.getAppProperty(new StringBuffer().append("URL-").append(s[j++]).toString());
					if(AppConfig.entryUrls[l] == null || AppConfig.entryUrls[l].length() == 0)
					{
						AppConfig.entryUrls[l] = null;
						// Entries below 7 are listed even without a URL.
						if(l < 7 || l > 9)
							AppConfig.entryIds[AppConfig.entryCount++] = l;
					} else
					if(AppConfig.checkUrl(AppConfig.entryUrls[l], true))
					{
						AppConfig.entryIds[AppConfig.entryCount++] = l;
						if(AppConfig.entryUrls[l].toUpperCase().compareTo("NO") == 0)
							AppConfig.entryUrls[l] = null;
					}
				}
			}

			AppConfig.enabled = AppConfig.entryCount > 0;
		}
		AppConfig.initialPage = 13;
		changeState(2);
	}

}
