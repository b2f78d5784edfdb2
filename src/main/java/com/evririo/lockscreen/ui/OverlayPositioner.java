/*
 * Turns an ImagePosition value into the centre point of an overlay item, anchored to the panel,
 * the widget area's bounds, the settings button or a slider child matched by plugin id. It then
 * clamps the point so the item fits inside the panel. One instance is made by the package-level
 * create and read through getInstance, which returns null before create runs. Every coordinate is
 * read from those objects at call time, so results depend on their current layout.
 */
package com.evririo.lockscreen.ui;

import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.widgets.WidgetManager;

/**
 * A class responsible for the positioning of the images on the screen
 *
 */
public class  OverlayPositioner {

	private static final String TAG = OverlayPositioner.class.getSimpleName();

	private DrawController panel;

	private WidgetManager widgetManager;
	
	private SlidingMenuButton settingsButton;
	
	/**
	 * Replaced on each create call; getInstance returns null until the first one.
	 */
	private static OverlayPositioner instance;

	private OverlayPositioner(DrawController panel, WidgetManager widgetManager, SlidingMenuButton settingsButton) {
		this.panel = panel;
		this.widgetManager = widgetManager;
		this.settingsButton=settingsButton;
	}
	
	static void create(DrawController panel, WidgetManager widgetManager, SlidingMenuButton settingsButton) {
		instance=new OverlayPositioner(panel, widgetManager, settingsButton);
	}

	/**
	 * translates the ImagePosition enum to actual position on screen
	 *
	 * @param pos
	 *            position to decode
	 *
	 * @return an array of 4 integers where the first two represent the position
	 * kept inside the panel. for SPECIFIC_RIGHT_TO_DRAWER the last two are the
	 * position before it was kept inside the panel, otherwise they repeat the first two
	 */
    public int[] calculatePosition(OverlayImage.ImagePosition pos, int itemWidth, int itemHeight, String pluginId) {

		Logger.d(TAG, "decodePosition " + pos + ":" + itemWidth + ":" + itemHeight);
		int[] positions=new int[4];
		// res holds the clamped result and pos the unclamped one; only SPECIFIC_RIGHT_TO_DRAWER
		// returns them separately.
		int resX=0, resY=0, posX=0, posY=0;
		switch (pos) {
		case TOP_LEFT:
			resX=0;
			resY=0;
			posX=resX;
			posY=resY;
			break;
		case TOP_CENTER:
			resX=panel.getWidth()/2;
			resY=0;
			posX=resX;
			posY=resY;
			break;
		case CENTER_LEFT:
			resX=0;
			resY=panel.getHeight()/2;
			posX=resX;
			posY=resY;
			break;
		case CENTER_CENTER:
			resX=panel.getWidth()/2;
			resY=panel.getHeight()/2;
			posX=resX;
			posY=resY;
			break;
		case CENTER_CENTER_OFF_PANEL:
			// Centre of the area to the right of the slider panel: with panel width 1080 and
			// slider width 280, x = 280 + 400 = 680.
			resX=panel.getSliderPanel().getWidth()+ (panel.getWidth() - panel.getSliderPanel().getWidth() )/2;
			resY=panel.getHeight()/2;
			posX=resX;
			posY=resY;
			break;
		case CENTER_RIGHT:
			resX=panel.getWidth();
			resY=panel.getHeight()/2;
			posX=resX;
			posY=resY;
			break;
		// The SPECIFIC_*_START cases share the bottom anchors of the matching BOTTOM_* cases.
		case SPECIFIC_LEFT_TO_START:
		case BOTTOM_LEFT:
			resX=0;
			resY=panel.getHeight();
			posX=resX;
			posY=resY;
			break;
		case SPECIFIC_ABOVE_START:
		case SPECIFIC_BELOW_START:
		case BOTTOM_CENTER:
			resX=panel.getWidth()/2;
			resY=panel.getHeight();
			posX=resX;
			posY=resY;
			break;
		case SPECIFIC_RIGHT_TO_START:
		case BOTTOM_RIGHT:
			resX=panel.getWidth();
			resY=panel.getHeight();
			posX=resX;
			posY=resY;
			break;
		case SPECIFIC_ABOVE_PANEL:
			resX=widgetManager.getBounds().centerX();
			// Half the item height above the widget area's top, so the item's lower edge touches
			// the widget bounds.
			resY=(widgetManager.getBounds().top) - itemHeight / 2;
			posX=resX;
			posY=resY;
			break;
		case SPECIFIC_BELOW_PANEL:
			resX=widgetManager.getBounds().centerX();
			resY=widgetManager.getBounds().bottom + itemHeight/2;
			posX=resX;
			posY=resY;
			break;
		case SPECIFIC_LEFT_TO_PANEL:
			resX=(widgetManager.getBounds().left) - itemWidth / 2;
			resY=widgetManager.getBounds().centerY();
			posX=resX;
			posY=resY;
			break;
		case SPECIFIC_RIGHT_TO_PANEL:
			resX=widgetManager.getBounds().right + itemWidth/2;
			resY=widgetManager.getBounds().centerY();
			posX=resX;
			posY=resY;
			break;
		case SPECIFIC_LEFT_TO_SETTINGS:
			// Puts the item's right edge at the settings button's x coordinate.
			resX=settingsButton.getX() - itemWidth / 2;
			resY=settingsButton.getY();
			posX=resX;
			posY=resY;
			break;
		case SPECIFIC_BELOW_SETTINGS:
			resX=settingsButton.getX();
			// Puts the item's top edge at the bottom of the settings button.
			resY=settingsButton.getY() + settingsButton.getHeight() + itemHeight/2;
			posX=resX;
			posY=resY;
			break;
		case SPECIFIC_RIGHT_TO_DRAWER:
			// Any missing link (no plugin id, unknown plugin, or no slider child for it) falls
			// back to CENTER_CENTER, recursing with a null id so the recursion ends after one
			// level.
			if (pluginId == null) {
				return calculatePosition(OverlayImage.ImagePosition.CENTER_CENTER, itemWidth, itemHeight, null);
			}
			ILockScreenPlugin plugin = PluginsController.getDefaultInstance().getPluginById(pluginId);
			if (plugin == null) {
				return calculatePosition(OverlayImage.ImagePosition.CENTER_CENTER, itemWidth, itemHeight, null);
			}
			SliderChild target = panel.getSliderPanel().findChildByPluginId(plugin.getPluginId());
			if (target == null) {
				return calculatePosition(OverlayImage.ImagePosition.CENTER_CENTER, itemWidth, itemHeight, null);
			} 
			// The item's left edge meets the right edge of the target's icon, vertically centred
			// on it: a target at (40,300) with a 96x96 icon and a 60-wide item gives (166,348).
			resX = target.getX() + target.getIconWidth() + itemWidth / 2;
			resY = target.getY() + target.getIconHeight() / 2;
			posX = resX;
			posY = resY;
			break;
		// Values not listed leave all coordinates at 0, which the clamping below turns into half
		// the item's size.
		default:
			break;

		}
		
		// Only the first matching check applies, so an item wider than the panel is pushed to
		// start at the left edge; e.g. panel 1080, item 200, resX 1050 becomes 980.
		if (resX - itemWidth / 2 < 0) {
			resX = itemWidth / 2;
		} else if (resX + itemWidth/2 > panel.getWidth()){
			resX = panel.getWidth() - itemWidth / 2;
		}
		
		if (resY - itemHeight / 2 < 0) {
			resY = itemHeight / 2;
		} else if (resY + itemHeight / 2 > panel.getHeight()){
			resY = panel.getHeight() - itemHeight / 2;
		}

		positions[0]=resX;
		positions[1]=resY;
		
		// Only this case returns the unclamped anchor, so callers can compare both pairs to see
		// how far clamping moved the item.
		if (pos == OverlayImage.ImagePosition.SPECIFIC_RIGHT_TO_DRAWER) {
			positions[2] = posX;
			positions[3] = posY;
		} else {
			positions[2]=resX;
			positions[3]=resY;
		}

		return positions;
	}

	public static OverlayPositioner getInstance() {
		return instance;
	}
}
