import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// this class holds all backdrop graphics,
// create the sky colors line by line
// switch through the zones, fade between the colors
// generate backdrops, clouds and enemy ships sporadically

public final class Background implements Config, Resources {
	
	// sky color of each zone
	private static int palette[] = {
		0xffa0c8ea, // light blue
		0xff28a2fa, // blue
		0xffa272b0, // purple
		0xff13106c, // dark blue
		0xff000000, // black
	};

	// images loaded for the backdrop
	private static Image sunImage;
	/**
	 * Gradient strip of 80 by 48 pixels, repainted on every zone change and tiled across the
	 * screen width.
	 */
	private static Image skyBuffer;
	private static Graphics skyGraphics;
	private static Image zoneBackdrops[][] = new Image[5][];
	private static Image zoneForegrounds[][] = new Image[5][];
	
	private static Sprite zoneTracks[][] = new Sprite[19][];
	// variable to allocate local screen
	private static Scroller screen;
	// contem a informacao do nivel atual
	private static int zoneIndex;
	
	private static int nextCloudY;
	private static int cloudPhase;
	private static int prevCloudPhase;
	private static int nextEventDistance;
	private static int nextEnemyDistance;
	private static int nextBonusDistance;
	private static int balance;
	private static int difficulty;
	
	private static Image[] loadImages( GameCanvas canvas, int count ) {
		Image[] images = null;
		if (count > 0) {
			images = new Image[count];
	        for ( int i = 0; i < count; i++) {
	        	images[i] = canvas.readImage();
	        }
		}
	    
		return images;
	}
	
	public static void loadZones( GameCanvas canvas ) {
		for ( int zone = 0; zone < 5; zone++) {
			// abre o arquivo determinado
			canvas.openResource("/zone" + zone + ".bin" );
			// configura o set de tracks
			int[] trackSet = Config.zoneTrackIds[zone];
			
			// set de quadros
			for ( int i = 0; i < trackSet.length; i++) {
				int trackId =  trackSet[i];
				zoneTracks[ trackId ] = Ship.loadFrameSet( trackId );
			}
			
			// associa as imagens de foreground
			zoneForegrounds[zone] = loadImages( canvas, Resources.foregroundCounts[zone]);
			// associa as imagens de backdrop
			zoneBackdrops[zone] = loadImages( canvas, Resources.backdropCounts[zone]);

			canvas.closeResource(); //fecha o resource
		}
	}
	
	public static void loadSunImage( GameCanvas canvas ) {
	    // read sun image 
		sunImage = canvas.readImage();
	}
	
	// invoked for each game session
	public static void init( Scroller scroll, int level ) {
		screen = scroll;
		zoneIndex = 0;
		
		difficulty = level;
		
		if( skyBuffer == null ){
			skyGraphics = (skyBuffer = Image.createImage( 80, 48)).getGraphics();
		}
		
		cloudPhase = GameCanvas.randomInt(720);
		nextCloudY = 1350;
		prevCloudPhase = 0;
		nextEventDistance = 600;
		nextEnemyDistance = 700;
		// Bonus spawns at this value plus 1600, which is 320 before the next boundary; a boundary
		// of 4000 gives 2080 here and a spawn at 3680.
		nextBonusDistance = Config.zoneDistances[zoneIndex + 1] - 320 - 1600;
		balance = 0;
	}
	
	public static void update( Ship ship ) {
	    // once the point at 6/16 of the next zone distance is reached,
		// render the gradient strip from the next zone's sky color
		// to the current one into the sky buffer
		if (zoneIndex + 1 < 5) {
			// The transition point is 6/16 of the boundary distance, so a boundary at 3200 gives
			// 1200.
			int dstY = (Config.zoneDistances[zoneIndex + 1] * 6) / 16;
			int diff = screen.toScreenY( dstY );
			
			if (diff >= 0) {
				int nextColor = palette[zoneIndex + 1];
				int curColor = palette[zoneIndex];
				
				int nextR = (nextColor >> 16) & 0xff;
	            int nextG = (nextColor >> 8) & 0xff;
				int nextB = nextColor & 0xff;
				int deltaR = ((curColor >> 16) & 0xff) - nextR;
				int deltaG = ((curColor >> 8) & 0xff) - nextG;
				int deltaB = (curColor & 0xff) - nextB;
				// Row 0 holds the next zone's color and row 47 is 47/48 of the way to the current
				// one, so the current color itself never appears in the strip.
				int colors[] = new int[48];
				
				for (int i = 0; i < colors.length; i++) {
					colors[i] = 0xff000000 | ((nextR + deltaR * i / 48) << 16) | ((nextG + deltaG * i / 48) << 8 )| (nextB + deltaB * i / 48);
				}
				
				int i = colors.length; 
				while (--i >= 0) {
					skyGraphics.setColor(colors[i]);
					skyGraphics.fillRect(0, i, 80, 1);
				}
				// Advancing only after the strip is painted makes this block fire once per zone
				// and lets render use the previous palette entry below the boundary.
				zoneIndex++;
			}
		}
		
		// advance the backdrop row and pick a new random phase for it
		if (screen.position >= nextCloudY) {
			nextCloudY += 960;
			prevCloudPhase = cloudPhase;
			cloudPhase += 180 + GameCanvas.randomInt(360);
			// normalizar
			if( cloudPhase >= 720 ) {
				cloudPhase -= 720;
			}
		}
		
		// spawn a drifting object (kind 6 or 8)
		int shipY = ship.worldY;
		
		if (nextEventDistance > 0 && shipY >= nextEventDistance) {
			int y = shipY + 1600;
			int zone = zoneIndex;
			int i = zone + 1;
			int t = Config.zoneDistances[i];
			
		    // se ultima zona, e perto do final nao gere eventos
			// configura o final sem eventos
			if (i == 5 && y >= t - 1800) {
				nextEventDistance = 0;
			} else {
			    // only spawn outside the area just before the zone boundary
				if (y >= t || y < t - 600) {
					int odds = (Config.fuelCanRarity[zone] + GameCanvas.randomInt(Config.fuelCanRarity[zone]));
					int dice = (1 + GameCanvas.randomInt(2));
					// A kind 8 spawn lowers balance by odds and a kind 6 spawn raises it by dice,
					// so kind 8 comes up about once per odds/dice spawns.
					balance += dice - odds;
					
					int kind;
					int offset;
					
					// randomly define the kind and offset of the event
					if (balance >= 0) {
						offset = randomOffset( Config.fuelCanOffsets, Config.fuelCanWeights );
						kind = 8;
						balance -= dice;
					} else {
						offset = randomOffset( Config.moneyOffsets, Config.moneyWeights );
						kind = 6;
						balance += odds;
					}
					
					// create the object
					Ship ev = Ship.allocate();
					ev.setKind(kind, null);
					ev.moveBy(offset, y);
					
					// The shift by 5 makes radarScale a factor in 32nds: a gap of 400 with scale
					// 48 gives 600, and the random part adds up to that much again.
					int d = (Config.pickupGap[zone] * Config.radarScale[difficulty]) >> 5;
					d += GameCanvas.randomInt(d);
					nextEventDistance += d;
				} else {
					nextEventDistance += t - y;
				}
			}
		}
		
		shipY = ship.worldY;
		
		if (nextBonusDistance > 0 && shipY >= nextBonusDistance) {
			int y = nextBonusDistance + 1600;
			Ship obj = Ship.spawnKind( 5 );
			obj.moveBy(0, y);
			obj.weight = Config.bagMoney[zoneIndex];
			// The bonus just placed belongs to boundary zoneIndex+1, so the next one targets the
			// boundary after it.
			int i = zoneIndex + 2;
			
			if (i < 5) {
				nextBonusDistance = Config.zoneDistances[i] - 320 - 1600;
			} else {
				nextBonusDistance = 0;
			}
		}
		
		shipY = ship.worldY;
		
		if (nextEnemyDistance > 0 && shipY >= nextEnemyDistance) {
			int y = shipY + 1600;
			int zone = zoneIndex;
			int i = zone + 1;
			int t = Config.zoneDistances[i];
			
			if (i == 5 && y >= t - 1800) {
				nextEnemyDistance = 0; return;
			}
			
			// "special" flag selects the special kind 3
			// and "zone" indicates the area the enemy is taken from
			
			boolean special = GameCanvas.chanceOf( Config.ringChance[zone]);
			
			// Ordinary enemies come from the next zone once 240 past the boundary. From 600 before
			// to 240 after it nothing spawns, and the check is deferred. zone stays below 5
			// because the last zone returned above.
			if (y >= t + 240) {
				if (!special) zone++;
			} else if (y >= t - 600) {
				nextEnemyDistance += t + 240 - y;
				return;
			}
			
			int kind, offset;
			
			if (special) {
				kind = 3;
				offset = randomOffset( Config.ringOffsets, Config.ringWeights );
			} else {
				kind = Config.zoneTrackIds[zone][GameCanvas.weightedIndex( Config.kindWeights[zone] ) ];
				offset = randomOffset( Config.hazardOffsets, Config.hazardWeights );
			}
			
			Ship ob2 = Ship.allocate();
			ob2.setKind(kind, zoneTracks[kind]);
			ob2.moveBy(offset, y);
			
			int step = Config.hazardGap[zone];
			nextEnemyDistance += step + GameCanvas.randomInt(step);
			
			if (special) nextEnemyDistance += step; // longer pause after a special spawn
		}
	}
	
	// initial spawn offsets
	private static int randomOffset( int[] rates, int[] selection ) {
		int i = rates[ GameCanvas.weightedIndex( selection )];
		int distance = GameCanvas.randomInt(i) << 2;
		return GameCanvas.coinFlip() ? -distance: distance;
	}
	
	// draw the sky, backdrops and foreground of the visible zones
	public static void render( Graphics g, int shipFlash ) {
		
		// enquanto houver flash, o frame fica todo branco
		if( shipFlash > 0){
			g.setColor( 0xffffff );
			g.fillRect( 0, 0, screen.span, screen.height ); 
			return;
		}
		
		boolean skyOverlay = (zoneIndex == 4);

		// screen position of the transition into the current zone and
		// of the transition to the zone after the current zone
		int y0 = (Config.zoneDistances[zoneIndex] * 6) / 16;
		int yZ0 = screen.toScreenY(y0);
		int y1 = (Config.zoneDistances[zoneIndex + 1] * 6) / 16;
		int yZ1 = screen.toScreenY(y1);

		// height of the sky range above the foreground
		int skyTop = 960; 
		// top of the gradient strip, just above the zone boundary
		int stripY = yZ0 - 48;
		// baseline of the foreground images
		int y = stripY - 960;

		// if the sky of this zone occupies the full screen, calculate
		// where the foreground baseline lies relative to the next transition
		g.setColor(palette[zoneIndex]);

		// When the strip lies below the screen, the sky fills it and the foreground baseline is
		// scaled from the distance to the next transition.
		if (stripY >= screen.height) {
			if (skyOverlay) {
				skyTop += sunImage.getHeight();
			}
			
			// extrapola o ponto de transicao
			y = ((screen.height - skyTop) * yZ1) / (yZ1 + screen.height - stripY);
			if (skyOverlay) {
				y += sunImage.getHeight();
			}
			
			g.fillRect(0, 0, screen.span, screen.height);
		} else {
			g.fillRect(0, 0, screen.span, stripY);
		}

		// render foreground images, backdrops and background color as they display
		// beyond the bounds of a zone.
		drawForeground( g, y, zoneIndex);
		drawBackdrop(g, cloudPhase, nextCloudY, yZ0, yZ1, zoneIndex);

		if (zoneIndex > 0 && stripY < screen.height) {
			for ( int rx = 0; rx < screen.span; rx += 80 ) {
				g.drawImage(skyBuffer, rx, stripY, Graphics.LEFT | Graphics.TOP);
			}
		}

		// The previous zone is painted after the current one, so it covers whatever of the current
		// zone was drawn below the boundary.
		if (zoneIndex > 0 && yZ0 < screen.height) {
			// below the boundary draw the previous zone in its own color
			g.setColor(palette[zoneIndex - 1]);
			g.fillRect(0, yZ0, screen.span, screen.height - yZ0);
			drawForeground( g, yZ0, zoneIndex - 1);
			drawBackdrop(g, cloudPhase, nextCloudY, yZ0, yZ1, zoneIndex - 1);
		}
		
		// Sprites and the sun are drawn last so they sit above every backdrop layer.
		SpriteRenderer.paint( g, screen.toScreenX(360), screen.toScreenY(0) );
		int dstX = (screen.span - sunImage.getWidth()) >> 1;
		int dstY = screen.topScreenY();
		screen.drawIfVisible( g, sunImage, dstX, dstY );
	}

	private static void drawForeground( Graphics g, int baseY, int basezoneIndex) {
		Image images[];
		// se o posicionamento estiver vazio retorne
		if ( (images =zoneForegrounds[basezoneIndex ]) == null ) return;
		// layout da zona: indice da imagem, x, y
		int layout[] = Resources.foregroundLayout[basezoneIndex];
		
		// Layout is read in triples of image index, x and y, so its length must be a multiple of
		// 3.
		for ( int i = 0; i < layout.length;) {
			int imageIndex = layout[i++];
			int dstX = screen.toScreenXInView( layout[i++] );
			int dstY = layout[i++];
		    // desenhar a imagem de foreground
			screen.drawIfVisible( g, images[imageIndex], dstX, baseY + dstY );
		}
	}
	
	private static void drawBackdrop( Graphics g, int phase, int nextY, int yZ0, int yZ1, int basezoneIndex ) {
		Image[] images;
		
		while ( (images = zoneBackdrops[basezoneIndex]) != null) {
			// nada a desenhar antes da primeira fileira
			if ( nextY < 1350) return;
			// set up the boundary where the background image appears
			int yZMin = (basezoneIndex == zoneIndex ? yZ1: yZ0) + 12;
			// Only the current zone is limited by yZMax, which keeps its backdrops above the
			// gradient strip.
			int yZMax = yZ0 - 60;
			
			if ( basezoneIndex == 4 ) {
			    // put sun container height for the last zone
				yZMin += sunImage.getHeight();
				}
			// screen position of the current backdrop row
			int dstY0 = screen.position - nextY;
			int d[] = Resources.backdropLayout[basezoneIndex];
			
			for (int i = 0; i < d.length;) {
				int imageIndex = d[i++];
				int dstX = screen.toScreenXUnwrapped( d[i++] + phase );
				int dstY = d[i++];
				Image image = images[imageIndex];
				
				// just don't let background elements overlap each other
				if (dstY0 + dstY >= yZMin && (basezoneIndex !=zoneIndex || dstY0 + dstY + image.getHeight() < yZMax)) {
				    // shift x into the negative range
					while (dstX >= 0) {
						dstX -= 720;
					}
					// desenha a imagem duas vezes para cobrir a volta
					screen.drawIfVisible( g, image, dstX, dstY0 + dstY );
					screen.drawIfVisible( g, image, dstX + 720, dstY0 + dstY );
				}
			}
			// repeat with the previous backdrop row
			if (dstY0 + 960 >= screen.height) return;
			nextY -= 960;
			phase = prevCloudPhase;
		}
	}
}
