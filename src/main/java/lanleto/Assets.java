/*
 * Names the program's bundled resources in two parallel arrays: the index of an entry in paths is
 * its resource id, and sizes holds one number for that same id, with 104 entries in each. Loaders
 * are asked for resources by these ids. TextRenderer.loadStrings requests id 102, the /hdrhp
 * entry, and passes its bytes to CharCodec.loadData, and the KeyCodes table lists the sound files
 * by the same ids. Classes reach the arrays by implementing the interface rather than through
 * instances.
 */
package lanleto;

public interface Assets {
	/**
	 * Kept in step with paths: sizes[i] belongs to paths[i]. Adding, removing or reordering a path
	 * shifts every later id and needs the matching change here.
	 */
	public static final int[] sizes = {24919, 17083, 10020, 4951, 1015, 377, 661, 2678, 1309, 7857, 785, 4146, 1917, 1502, 6133, 1084, 2822, 1773, 1317, 6141, 1093, 2927, 1996, 1935, 7592, 1221, 3208, 1890, 1095, 1928, 1393, 1705, 1239, 1759, 1047, 1628, 747, 338, 282, 1132, 1220, 1242, 1220, 1427, 2274, 1194, 2574, 650, 1019, 1528, 1293, 1089, 937, 744, 8397, 1332, 2736, 549, 114, 20056, 699, 11845, 2124, 1978, 226, 1557, 9716, 8348, 8796, 11765, 12527, 315, 2270, 2160, 3017, 225, 172, 513, 129, 5172, 137, 2170, 424, 168, 2196, 1572, 872, 1548, 870, 1548, 806, 358, 1006, 126, 1006, 1006, 15396, 21601, 146, 766, 16261, 13814, 241, 164};
	/**
	 * Grouped roughly by kind: images and .bin data come first, then each font image directly
	 * followed by its .rff file, then the .amr and .mid sounds, and two entries without an
	 * extension at the end.
	 */
	public static final String[] paths = {"/animdata.bin", "/background0.png", "/background1.png", "/background2.png", "/background_bars.png", "/brakelights.png", "/cars.bin", "/car_cop_standard_00.png", "/car_cop_standard_00_scale.png", "/car_cop_standard_angles.png", "/car_cop_standard_flip.png", "/car_crashed_generic.png", "/car_gallardo_00.png", "/car_gallardo_00_scale.png", "/car_gallardo_angles.png", "/car_gallardo_flip.png", "/car_gallardo_select.png", "/car_koenigsegg_00.png", "/car_koenigsegg_00_scale.png", "/car_koenigsegg_angles.png", "/car_koenigsegg_flip.png", "/car_koenigsegg_select.png", "/car_porsche911_00.png", "/car_porsche911_00_scale.png", "/car_porsche911_angles.png", "/car_porsche911_flip.png", "/car_porsche911_select.png", "/car_sedan_00.png", "/car_sedan_00_scale.png", "/car_sedan_front_00.png", "/car_sedan_front_00_scale.png", "/coastal_01.bin", "/coastal_02.bin", "/coastal_03.bin", "/coastal_04.bin", "/coastal_05.bin", "/color.bin", "/cop_lights.png", "/cup_ing.png", "/desert_01.bin", "/desert_02.bin", "/desert_03.bin", "/desert_04.bin", "/desert_05.bin", "/driftsmoke.png", "/ea_logo.png", "/events.bin", "/flow.bin", "/forest_01.bin", "/forest_02.bin", "/forest_03.bin", "/forest_04.bin", "/forest_05.bin", "/forest_tutorial_01.bin", "/hud.png", "/hud_startinglights.png", "/image.bin", "/impact_sparks.png", "/keyframes.bin", "/layouts2.bin", "/layout_hud.png", "/map.png", "/master_layout.png", "/nitro_flames.png", "/objects.bin", "/offroad_dust.png", "/picture_01.png", "/picture_02.png", "/picture_03.png", "/select_car_1.png", "/select_car_2.png", "/shadow.png", "/skyline_coast.png", "/skyline_desert.png", "/skyline_forest.png", "/splines.bin", "/target.png", "/trackimage.bin", "/tracks.bin", "/track_packed.png", "/tunershop.bin", "/wheels_right.png", "/0font_numbers.png", "/0font_numbers.rff", "/0font_shift_large.png", "/0font_shift_large.rff", "/0font_shift_small2.png", "/0font_shift_small2.rff", "/0font_shift_small3.png", "/0font_shift_small3.rff", "/accept.amr", "/break.amr", "/bursting_tire.amr", "/cancel.amr", "/impact.amr", "/nitro.amr", "/qemists.mid", "/rootbeer.mid", "/scroll.amr", "/tires_squeal.amr", "/track4.mid", "/two_fingers.mid", "/hdrhp", "/moregames"};
}
