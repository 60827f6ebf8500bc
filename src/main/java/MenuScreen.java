/*
 * Sets up the menu screen's shared state: text tables, fonts, layout sizes and the saved settings.
 * It also draws decorative frames in three styles. The constructor reads text, fonts, screen size
 * and the height of image 57 from Game. It uses them to fix the header, item and text widths. It
 * then either seeds the settings record from the current static flags or copies a saved record
 * back into them. drawFrame is static and reads only Game.images and the screen size, so callers
 * can use it without an instance.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
	
    /**
     * Six tables of text lines, loaded by index 0 to 5 in the constructor.
     */
    public String[][] texts;

    private int W;
    private int H_all;
    private int H_header;
    private int H_scr;
    private byte itemBaseHeight;
    private byte fontHeight;
	/**
	 * Static, so every instance shares the value from the latest construction.
	 */
	private static byte itemHeight;
    /**
     * Both fonts stay null until the first MenuScreen is built.
     */
    public static Font boldFont;
    public static Font plainFont;
    
    public static boolean musicOn;
    public static Random rand;
    
    public int[][] menu_table;

    /**
     * Stays 1 unless image 57 is taller than the bold font height plus 2.
     */
    private int pad = 1;
    private int fontWidth = -1;

    static {
	    // Windows-1250 codes paired with Unicode code points of Czech letters; not used
	    int[][] mapping = 
		    {{193,193},{200,268},{207,270},{201,201},{204,282},{205,205},{210,327},{211,211},
		    {216,344},{138,352},{157,357},{218,218},{217,366},{221,221},{142,381},{225,225},
		    {232,269},{239,271},{233,233},{236,283},{237,237},{242,328},{243,243},{248,345},
		    {154,353},{157,357},{250,250},{249,367},{253,253},{158,382}};
	    // Default used when the settings record is first seeded.
	    musicOn = true;
	    rand = new Random();
	    int records[] = {0,0,0};
    }
    
    /**
     * Needs Game.instance and Game.images[57] to be ready, since both are read here.
     */
    public MenuScreen(){
		int[] curItem = {0, 0, 0};
		byte[] arrowXoff = {1, 2, 1, 1, 1, 1, 1, 1, 2, 1, 1, 2, 1, 1, 1, 2, 1, 1, 2, 1, 1, 1, 2, 2};

		Vector v = new Vector();
		texts = new String[6][];
		for (int i = 0; i < texts.length; i++) {
		    texts[i] = Game.instance.loadTextLines(i);
		}
		Game.instance.loadRecord(9);
		Game.instance.loadRecord(10);

		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	    fontHeight = (byte) boldFont.getHeight();
	    // Centres the text against the frame image. For example, font 12 and image 20 give pad
	    // (20-12-2)/2 = 3 and H_header 12+6+2 = 20, which matches the image.
	    if (fontHeight+2 <Game.images[57].getHeight())   
		{pad = (Game.images[57].getHeight()-fontHeight-2)/2;}   
	    //adjust elements
	    W = Game.instance.getWidth();
	    H_all = Game.instance.getHeight();
	 
	    H_header = fontHeight + pad * 2 + 2;
		H_scr = H_all - fontHeight - 4;

		// Room for two text lines. With font 12 this gives 28, which is raised to the floor of 30
		// below.
		itemHeight = (byte) (fontHeight * 2 + 4);
		itemBaseHeight = 24 + 4;
	
	    if (itemHeight < itemBaseHeight + 2) {
	    	itemHeight = (byte) (itemBaseHeight+2);
		}
	
		// Only record 1 is checked. When it is missing, records 1 to 7 are each written as a
		// single zero byte, so record 6 then triggers the first save below.
		if (Game.loadRecord(1) == null) {//create if first time
		    for (int i = 1; i < 8; i++) {
			    Game.saveRecord(i, new byte[] {0});
			}
		}
	
	    // a one-byte settings record holds no saved settings yet
	    if (Game.loadRecord(6).length == 1) {
	            saveSettings();
	        } else {
	        loadSettings();
	        }
		
		menu_table = new int[3][5];
		menu_table[0] = new int[] {128, 128, 144, 18, 18};
		menu_table[1] = new int[] {0, 0, 36, 40, 8};
		menu_table[2] = new int[] {0, 0, 0, 1, 0};
		
		// Width left between two labels of the widest of texts[2][1] and [2][7], less 14. For
		// example, screen 176 and label 40 give 82.
		int w = Math.max(plainFont.stringWidth(texts[2][1]), plainFont.stringWidth(texts[2][7]));
		fontWidth  = W - 2*w - 14;
	    if (fontWidth < plainFont.stringWidth("* "+texts[0][15])) {
		plainFont.stringWidth("* "+texts[0][15]);
	    }
	}
    
    /**
     * Byte layout: 0 sound, 1 vibrate, 2 music, 3 status visible, then the two packed SoundManager
     * values. loadSettings reads the same offsets, so the two must change together.
     */
    private static void saveSettings() {
    
		byte buf[] = new byte[6];
		buf[0] = (byte) (SoundManager.soundOn ? 1 : 0);
		buf[1] = (byte) (SoundManager.vibrateOn ? 1 : 0);
		buf[2] = (byte) (musicOn ? 1 : 0);
		buf[3] = (byte) (Game.instance.statusVisible ? 1 : 0);
		buf[4] = (byte) SoundManager.packSetting(true);
		buf[5] = (byte) SoundManager.packSetting(false);
		Game.saveRecord(6, buf);
    }
    
    private static void loadSettings() {
		byte buf[] = Game.loadRecord(6);
		// Any byte other than 1 reads as off.
		SoundManager.soundOn = (buf[0] == 1);
		SoundManager.vibrateOn = (buf[1] == 1);
		musicOn = (buf[2] == 1);
		Game.instance.statusVisible = (buf[3] == 1);
		SoundManager.applySetting(true, buf[4]);
		SoundManager.applySetting(false, buf[5]);
    }
    
    /**
     * Style 0 tiles images 57 to 60, style 1 fills and tiles 61 to 67, and style 2 is a plain
     * fill. Any other style draws nothing.
     */
    public static void drawFrame(Graphics g, byte style, int regionX, int regionY, int regionWidth, int regionHeight) {
	    int offset = 0;
		// The width is forced odd, so 100 becomes 101.
		if (regionWidth % 2 == 0) {
		    regionWidth++;
		}
		switch (style) {
			case 0://frame tiled from images 57-60
			// Taller regions are built from clipped slices of the frame images, and shorter ones
			// from one row of tiles.
			if (regionHeight>frameImageHeight()){
			    //left border
			    g.setClip(regionX, regionY, Game.images[57].getWidth(), 2);
			    g.drawImage(Game.images[57], regionX, regionY, Graphics.TOP | Graphics.LEFT);
			    //dyn left
		        int dynCount = (regionHeight-17)/3;
		        for(int n=dynCount;n>=0;n--){
				    g.setClip(regionX,regionY+2+n*3, Game.images[57].getWidth(), 3);
				    g.drawImage(Game.images[57], regionX, regionY+n*3, Graphics.TOP | Graphics.LEFT);
			    }
				g.setClip(regionX, regionY +(regionHeight-3*5), Game.images[57].getWidth(), 15);
				g.drawImage(Game.images[57], regionX, regionY +regionHeight - Game.images[57].getHeight(), Graphics.TOP | Graphics.LEFT);
			    //top dyn
				int repeatX = (regionWidth - Game.images[57].getWidth() - Game.images[58].getWidth()) / Game.images[58].getWidth();
				int w1;
				int h1;
	            for (int i = 0; i < repeatX; i++) {
				    g.setClip(regionX + Game.images[57].getWidth() + i * Game.images[58].getWidth(), regionY, Game.images[58].getWidth(), 2);
				    g.drawImage(Game.images[58], regionX + Game.images[57].getWidth() + i * Game.images[58].getWidth(), regionY, Graphics.TOP | Graphics.LEFT);
				    w1 = Game.images[58].getWidth();
				    h1 = Game.images[58].getHeight();
					// Fills each column in strips of h1-6 rows, rounded up to cover the height.
					// clipWidth is the clip height.
					for(int n=0;n<((regionHeight-3-5)/(h1-6) +(((regionHeight-3-5)%(h1-6)!= 0) ? 1:0));n++){
	    			        int clipWidth=h1-6;
						// Stops the last strip at regionHeight-6.
						if(n*(h1-6)+clipWidth > regionHeight-6){
							clipWidth = regionHeight-6 - n*(h1-6);
						}	
	    			//cut the tile at the slanted right edge
	                    if(Game.images[57].getWidth()+i*w1>=regionWidth- (n*(h1-6)+clipWidth)-3){
							// Trims the strip where the column meets the 45-degree right edge.
							clipWidth -= Game.images[57].getWidth()+i*w1-(regionWidth-(n*(h1-6)+clipWidth)-3);
	                    }
				    g.setClip(regionX + Game.images[57].getWidth() + i * w1, regionY+2+n*(h1-6) , w1, clipWidth);
				    g.drawImage(Game.images[58], regionX + Game.images[57].getWidth() + i * w1, regionY+n*(h1-6), Graphics.TOP | Graphics.LEFT);
					}
				    // The bottom strip is drawn only for columns left of where the diagonal meets
				    // the bottom.
				    if((regionWidth- (regionHeight-3))-(Game.images[57].getWidth()+i*w1)>0){
			        	g.setClip(regionX + Game.images[57].getWidth() + i * Game.images[58].getWidth(), regionY +regionHeight-6, Game.images[58].getWidth(), 3);
			            g.drawImage(Game.images[58], regionX + Game.images[57].getWidth() + i * Game.images[58].getWidth(), regionY +regionHeight-Game.images[58].getHeight()-2, Graphics.TOP | Graphics.LEFT);
					}
		        }
			    //right border
			    w1 = Game.images[59].getWidth();
			    h1 = Game.images[59].getHeight();
				// Top 13 rows of the right border.
				g.setClip(regionX + regionWidth - w1, regionY, w1,13);
				g.drawImage(Game.images[59], regionX + regionWidth - w1, regionY, Graphics.TOP | Graphics.LEFT);
				//slanted edge, one line at a time
				for (int n=0;n<regionHeight - 3 - h1    +1;n++){
					// Draws one row at a time, each one pixel right and one pixel up from the
					// last, to trace the slanted right edge from near the bottom upward.
					g.setClip(regionX+regionWidth-regionHeight+n +3, regionY +regionHeight-7-n, w1, 1);
		            g.drawImage(Game.images[59], regionX+regionWidth-regionHeight+n +3, regionY +regionHeight-3-h1-n, Graphics.TOP | Graphics.LEFT);
			    }
				g.setClip(regionX+regionWidth-regionHeight+3, regionY +regionHeight-6, w1, 3);
				g.drawImage(Game.images[59], regionX+regionWidth-regionHeight+3, regionY +regionHeight-3-h1, Graphics.TOP | Graphics.LEFT);
			    //restore full clip
				g.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
                // Image 60 sits 43 pixels in from the left and regionHeight+15 in from the right,
                // 5 pixels above the bottom.
                g.drawImage(Game.images[60], regionX +43, regionY +regionHeight-5, Graphics.TOP | Graphics.LEFT);
                g.drawImage(Game.images[60], regionX +regionWidth-regionHeight-15, regionY +regionHeight-5, Graphics.TOP | Graphics.LEFT);
				break;
			} else {//frame no taller than its image: one row of tiles
				// The extra tile fills the remainder. Image 59, drawn after it, covers the
				// overshoot.
				int repeatX = (regionWidth - Game.images[57].getWidth() - Game.images[59].getWidth()) / Game.images[58].getWidth() + 1;
				g.setClip(regionX, regionY, regionWidth, Game.images[57].getHeight());
				g.drawImage(Game.images[57], regionX, regionY, Graphics.TOP | Graphics.LEFT);
				for (int i = 0; i < repeatX; i++) {
				    g.drawImage(Game.images[58], regionX + Game.images[57].getWidth() + i * Game.images[58].getWidth(), regionY, Graphics.TOP | Graphics.LEFT);
				}
				g.drawImage(Game.images[59], regionX + regionWidth - Game.images[59].getWidth(), regionY, Graphics.TOP | Graphics.LEFT);
				g.drawImage(Game.images[60], regionX +43, regionY +15, Graphics.TOP | Graphics.LEFT);
				g.drawImage(Game.images[60], regionX + regionWidth - 24, regionY +15, Graphics.TOP | Graphics.LEFT);
				break;
			}
		    case 1://filled frame from images 61-67
		    	// Rows shorten by one pixel each line down, which slants the right edge to match
		    	// the border drawn below.
		    	g.setClip(regionX, regionY , regionWidth, regionHeight);
		    	g.setColor(0x6A7A9A);
		        for(int n=0;n<regionHeight - 8;n++){
		    	    g.drawLine(regionX +7, regionY+n+5, regionX +regionWidth-n-2, regionY+n+5);
		        }
				g.drawImage(Game.images[61], regionX, regionY, Graphics.TOP | Graphics.LEFT);
				// One extra tile covers the remainder, and image 63 is drawn over any overlap.
				for(int n=0;n<(regionHeight-Game.images[61].getHeight()-Game.images[63].getHeight())/Game.images[62].getHeight()+1;n++){
				    g.drawImage(Game.images[62], regionX, regionY +Game.images[61].getHeight()+n*Game.images[62].getHeight(), Graphics.TOP | Graphics.LEFT);
				}
				g.drawImage(Game.images[63], regionX, regionY +regionHeight-Game.images[63].getHeight(), Graphics.TOP | Graphics.LEFT);
				// Image 64 is centred only if the side has more than 10 pixels to spare.
				if(regionHeight-Game.images[61].getHeight()-Game.images[63].getHeight()>Game.images[64].getHeight()+10){
				 	g.drawImage(Game.images[64], regionX, regionY +regionHeight/2 -Game.images[64].getHeight()/2, Graphics.TOP | Graphics.LEFT);
				}
				for(int n=0;n<(regionWidth-Game.images[61].getWidth()-Game.images[66].getWidth())/Game.images[65].getWidth()+1;n++){
				   g.drawImage(Game.images[65], regionX + Game.images[61].getWidth()+n*Game.images[65].getWidth(), regionY+4 , Graphics.TOP | Graphics.LEFT);
				}
				// Bottom tiles stop where the slant starts.
				for(int n=0;n<(regionWidth-Game.images[63].getWidth()+5-regionHeight)/Game.images[67].getWidth();n++){
				   g.drawImage(Game.images[67], regionX + Game.images[63].getWidth()+n*Game.images[67].getWidth(), regionY+regionHeight-3 , Graphics.TOP | Graphics.LEFT);
				}

				g.drawImage(Game.images[66],regionX+regionWidth-Game.images[66].getWidth(), regionY+4, Graphics.TOP | Graphics.LEFT);
				// A 1x2 slice of image 67 is drawn per step, moving one pixel left and one down
				// along the slanted edge.
				for(int n=0;n<regionHeight-20;n++){
				    g.setClip(regionX+regionWidth-Game.images[66].getWidth()+3-n, regionY+Game.images[66].getHeight()+3+n, 1, 2);
				    g.drawImage(Game.images[67], regionX+regionWidth-Game.images[66].getWidth()+3-n, regionY+Game.images[66].getHeight()+3+n, Graphics.TOP | Graphics.LEFT);
				}
				break;
		    case 2://plain slanted fill
	            // Styles 1 and 2 return with the clip still set to the region.
	            g.setClip(regionX, regionY, regionWidth, regionHeight);
		    	g.setColor(0x384867);
		        for(int n=0;n<regionHeight;n++){
		    	    // Odd rows start one pixel in, and each row ends n pixels short, which gives a
		    	    // slanted right edge.
		    	    g.drawLine(regionX + ((n%2==0)?0:1), regionY+n, regionX +regionWidth-n, regionY+n);
	        	}
		        break;
		    default:
		        break;
		}
    }

    /**
     * Style 0 compares the region height with this to choose between tiling and a single row.
     */
    private static int frameImageHeight() {
        return Game.images[57].getHeight();
    }
    
}
