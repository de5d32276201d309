/*
 * Shows menu entries in a list, each row with a logo image and a title, and marks the row that
 * matches the hosting activity as checked. Items come from a constructor list or from
 * addFromReadableRepresentation, which turns HAL representations into HbxMenuItems and falls back
 * to the static main menu when none remain. The layout selector and image fetcher are lateinit, so
 * the three-argument constructors or initAdapter must set them before getView or setItemHeight
 * runs. itemHeight is shared state: getView takes it from the first logo it sees, and
 * setItemHeight overrides it and resizes fetched images.
 */
package fi.lanrovia.hbx.api.client.datasource

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.google.android.displaybitmaps.util.ImageFetcher
import com.google.common.base.Strings
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.MainActivity
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.api.provider.HbxMenuItem
import fi.lanrovia.hbx.api.provider.MainMenu

class MenuItemArrayAdapter : BaseAdapter, ReadableRepresentationAdapter {
	private val inflater: LayoutInflater
	private var menuItems: List<HbxMenuItem>
	/**
	 * View id of the TextView that receives each item's name, which defaults to R.id.menu_title.
	 */
	private var titleId: Int
	private val context: Context
	private lateinit var imageFetcher: ImageFetcher
	/**
	 * A value of -1 means no size is known yet, so the next getView adopts the logo's width.
	 */
	private var itemHeight: Int
	private lateinit var layoutSelector: MediaLayoutSelector

	override fun addFromReadableRepresentation(readableRepresentationList: List<ReadableRepresentation>) {
		menuItems =
			readableRepresentationList.map { representation ->
				// Every representation is expected to carry a "menu" value
				val menu = representation.getValue("menu") as String
				// Items with a null or empty linkActivity are dropped, except sign-out, which opens no
				// activity; a representation without a "menu" String value throws on the cast above.
				HbxMenuItem(representation).takeIf { Strings.isNullOrEmpty(it.linkActivity).not() || it.type == HbxMenuItem.MainMenuType.SIGN_OUT }
			}.filterNotNull()
		// For example, if no representation has a link activity and none is sign-out, the list
		// ends up empty and the static main menu is shown instead.
		if (menuItems.isEmpty()) {
			menuItems = mutableListOf(*MainMenu.staticMainMenu)
		}
	}

	constructor(context: Context) {
		inflater = LayoutInflater.from(context)
		menuItems = emptyList()
		itemHeight = -1
		titleId = R.id.menu_title
		this.context = context
	}

	/**
	 * The caller's list is shown as given, with no filtering or fallback.
	 */
	constructor(context: Context, layoutSelector: MediaLayoutSelector, objects: List<HbxMenuItem>, imageFetcher: ImageFetcher) : this(context) {
		this.layoutSelector = layoutSelector
		this.titleId = R.id.menu_title
		this.menuItems = objects
		this.imageFetcher = imageFetcher
	}

	/**
	 * Builds its own selector that registers R.id.menu_title for HbxMenuItem.
	 */
	constructor(context: Context, textViewResourceId: Int, imageFetcher: ImageFetcher) : this(context) {
		this.layoutSelector = MediaLayoutSelector().apply {
			addClassView(HbxMenuItem::class.java, R.id.menu_title)
		}
		this.titleId = textViewResourceId
		this.imageFetcher = imageFetcher
	}


	/**
	 * HalResource input has no effect here, because data arrives only through
	 * addFromReadableRepresentation or the constructor list.
	 */
	override fun add(halResources: List<HalResource>) {
	}

	override fun set(halResources: List<HalResource>) {
	}

	override fun initAdapter(layoutSelector: MediaLayoutSelector, imageFetcher: ImageFetcher) {
		this.imageFetcher = imageFetcher
		this.layoutSelector = layoutSelector
	}

	/**
	 * Returning false makes the ListView ask isEnabled for each row.
	 */
	override fun areAllItemsEnabled(): Boolean {
		return false
	}

	/**
	 * A row is enabled only when the item is enabled and its name differs from the host activity's
	 * mTitle, so the entry for the current screen can't be selected; the context must be a
	 * DataAccessActivity or the cast throws.
	 */
	override fun isEnabled(position: Int): Boolean {
		var enabled = menuItems[position].isEnabled
		if (enabled) {
			val title = menuItems[position].getName(context)
			enabled = title != (context as DataAccessActivity?)!!.mTitle
			context.mTitle.toString()
			menuItems[position].getName(context)
		}
		return enabled
	}

	override fun getCount(): Int {
		return menuItems.size
	}

	override fun getItem(position: Int): HbxMenuItem {
		return menuItems[position]
	}

	/**
	 * The id comes from the menu type's hash, so items of the same type share an id and items
	 * without a type all get 0.
	 */
	override fun getItemId(position: Int): Long {
		return menuItems[position].type?.hashCode()?.toLong() ?: 0L
	}

	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		var convertView = convertView
		if (convertView == null) {
			convertView = inflater.inflate(layoutSelector.getLayout(HbxMenuItem::class.java), parent, false)
		}
		val logo = convertView!!.findViewById<View>(com.umee.tv.R.id.logo) as ImageView
		val title = convertView.findViewById<View>(titleId) as TextView
		val menuItem = getItem(position)
		title.text = menuItem.getName(context)
		val layoutParams = logo.layoutParams
		// The first bound row sets the size: a logo width of 96 makes itemHeight 96, and later
		// logos with neither side equal to 96 are set to 96 by 96.
		if (itemHeight < 0) {
			itemHeight = layoutParams.width
		} else {
			if (layoutParams.height != itemHeight && layoutParams.width != itemHeight) {
				layoutParams.height = itemHeight
				layoutParams.width = itemHeight
				logo.layoutParams = layoutParams
			}
		}
		// With MainActivity as host, its own entry is always checked; otherwise a row is checked
		// only when it is enabled and its identifier equals the activity's identifier. The parent
		// must be a ListView.
		if (!(
				    context.javaClass.name == MainActivity::class.java
						.name && menuItems[position].linkActivity == MainActivity::class.java.name)
		) {
			if (menuItem.isEnabled && !Strings.isNullOrEmpty(menuItems[position].identifier)) {
				val identifier = menuItems[position].identifier
				if (identifier == (context as DataAccessActivity?)!!.identifier) {
					(parent as ListView).setItemChecked(position, true)
				} else {
					(parent as ListView).setItemChecked(position, false)
				}
			} else {
				(parent as ListView).setItemChecked(position, false)
			}
		} else {
			(parent as ListView).setItemChecked(position, true)
		}
		imageFetcher.loadImage(menuItems[position].imageLink, logo, false)
		return convertView
	}

	fun setItemHeight(height: Int) {
		// An unchanged height returns early, so the fetcher isn't resized and the list isn't
		// redrawn for nothing.
		if (height == itemHeight) {
			return
		}
		itemHeight = height
		imageFetcher.setImageSize(itemHeight)
		// Redrawing the rows lets getView apply the new size to every logo.
		notifyDataSetChanged()
	}

	companion object {
		private val TAG: String = MenuItemArrayAdapter::class.java.simpleName
	}
}
