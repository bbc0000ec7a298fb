package com.ixrerel.effects;

import com.ixrerel.picsayfree.R;

public final class EffectRegistry {
	
	/**
	 * Rows are [effect ID, label string resource, icon drawable]. ALL_ROWS and SPECIAL_ROWS hold row
	 * indexes, not effect IDs.
	 */
	static final int[][] EFFECT_TABLE;

	// Indices into EFFECT_TABLE of all listed effects
	public static final int[] ALL_ROWS;
	
	// Indices into EFFECT_TABLE of a subset of effects
	public static final int[] SPECIAL_ROWS;

	static {
		// Covers rows 0–16. Row 17 is in neither list.
		ALL_ROWS = new int[] {
			0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16
		};
		
		// List order is display order in the adapter.
		SPECIAL_ROWS = new int[] {
			11, 8, 4, 5, 9, 14, 15
		};

		// [[EffectID], [Label Resource ID], [Icon Resource ID]]
		EFFECT_TABLE = new int[][] {
			{ 1684632436, R.string.effect_dist, R.drawable.ic_effect_dist },
			{ 1936748404, R.string.effect_vignette, R.drawable.ic_effect_spot },
			{ 1835102827, R.string.effect_mark, R.drawable.ic_effect_mark },
			{ 1885960300, R.string.blur_brush_button_title, R.drawable.ic_effect_pixl },
			{ 1702391919, R.string.effect_expo, R.drawable.ic_effect_expo },
			{ 1668247156, R.string.effect_cont, R.drawable.ic_effect_cont },
			{ 1952804208, R.string.effect_glow, R.drawable.ic_effect_temp },
			{ 1953066612, R.string.effect_colored_glow, R.drawable.ic_effect_tint },
			{ 1935766645, R.string.effect_saturation, R.drawable.ic_effect_satu },
			{ 1651665255, R.string.effect_brta, R.drawable.ic_effect_brig },
			{ 1668246642, R.string.effect_hues, R.drawable.ic_effect_colr },
			{ 1752524064, R.string.effect_hue, R.drawable.ic_effect_hue },
			{ 1868984163, R.string.effect_ofoc, R.drawable.ic_effect_ofoc },
			{ 1919836791, R.string.effect_color_spectrum, R.drawable.ic_effect_rnbw },
			{ 1936746849, R.string.effect_spia, R.drawable.ic_effect_spia },
			{ 1768846964, R.string.effect_invt, R.drawable.ic_effect_invt },
			{ 1, R.string.effect_help, R.drawable.ic_effect_help },
			{ 1, R.string.effect_help_extra, R.drawable.ic_effect_help }
		};
	}


	/**
	 * Returns null for any ID not listed, including 1 (rows 16 and 17). The no-arg RotationEffect
	 * constructor would use ID 1668246642, but this switch maps that ID to ColorizeEffect.
	 */
	public static ImageEffect createEffect(int id) {
		switch (id) {

		case 1651665255: return new BrightnessEffect();
		case 1668247156: return new ContrastEffect((byte) 0);
		case 1935766645: return new SaturationEffect();
		case 1668246642: return new ColorizeEffect();
		case 1752524064: return new RotationEffect((byte) 0);
		case 1768846964: return new InvertEffect();

		case 1702391919: return new ExposureEffect();
		case 1835102827: return new ColorMarkEffect();
		case 1885960300: return new BlurBrushTool();
		case 1684632436: return new DistortionEffect();

		case 1952804208: return new ColorBlendEffect((byte) 0);
		case 1936748404: return new VignetteEffect();
		case 1868984163: return new OutOfFocusEffect();
		case 1919836791: return new SpectrumEffect();
		case 1936746849: return new SepiaEffect();
		case 1953066612: return new ColorTintEffect();

		}
		return null;
	}

}
