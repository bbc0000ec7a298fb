package com.ixrerel.effects;

public final class EffectRegistry {
	
	/**
	 * Rows are [effect ID, label string resource, icon drawable]. ALL_IDS and SPECIAL_IDS hold row
	 * indexes, not effect IDs.
	 */
	static final int[][] EFFECT_TABLE;

	// Indices into EFFECT_TABLE of all listed effects
	public static final int[] ALL_IDS;
	
	// Indices into EFFECT_TABLE of a subset of effects
	public static final int[] SPECIAL_IDS;

	static {
		// Covers rows 0–16. Row 17 is in neither list.
		ALL_IDS = new int[] {
			0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16
		};
		
		// List order is display order in the adapter.
		SPECIAL_IDS = new int[] {
			11, 8, 4, 5, 9, 14, 15
		};

		// [[EffectID], [Label Resource ID], [Icon Resource ID]]
		EFFECT_TABLE = new int[][] {
			{ 1684632436, 2131296395, 2130837550 },
			{ 1936748404, 2131296394, 2130837560 },
			{ 1835102827, 2131296393, 2130837554 },
			{ 1885960300, 2131296386, 2130837556 },
			{ 1702391919, 2131296379, 2130837551 },
			{ 1668247156, 2131296380, 2130837549 },
			{ 1952804208, 2131296383, 2130837561 },
			{ 1953066612, 2131296384, 2130837562 },
			{ 1935766645, 2131296381, 2130837558 },
			{ 1651665255, 2131296382, 2130837547 },
			{ 1668246642, 2131296389, 2130837548 },
			{ 1752524064, 2131296387, 2130837552 },
			{ 1868984163, 2131296385, 2130837555 },
			{ 1919836791, 2131296390, 2130837557 },
			{ 1936746849, 2131296392, 2130837559 },
			{ 1768846964, 2131296391, 2130837553 },
			{ 1, 2131296263, 2130837596 },
			{ 1, 2131296260, 2130837596 }
		};
	}


	/**
	 * Returns null for any ID not listed, including 1 (rows 16 and 17). The no-arg RotationEffect
	 * constructor would use ID 1668246642, but this switch maps that ID to HueEffect.
	 */
	public static ImageEffect createEffect(int id) {
		switch (id) {

		case 1651665255: return new BrightnessEffect();
		case 1668247156: return new ContrastEffect((byte) 0);
		case 1935766645: return new SaturationEffect();
		case 1668246642: return new HueEffect();
		case 1752524064: return new RotationEffect((byte) 0);
		case 1768846964: return new InvertEffect();

		case 1702391919: return new ExposureEffect();
		case 1835102827: return new ColorMarkEffect();
		case 1885960300: return new BlurBrushTool();
		case 1684632436: return new DistortionEffect();

		case 1952804208: return new ColorBlendEffect((byte) 0);
		case 1936748404: return new VignetteEffect();
		case 1868984163: return new SpotlightEffect();
		case 1919836791: return new SpectrumEffect();
		case 1936746849: return new ColorBalanceEffect();
		case 1953066612: return new ColorTintEffect();

		}
		return null;
	}

}
