package com.ixsadex.apollo.store;

import java.util.List;

/**
 * Read access to items stored under ids.
 */
public interface ItemReadStore<T> {

	/**
	 * @return the item with its version, or an absent one when no readable item has this id
	 */
	ItemAndVersion<T> getItem(String id);

	List<T> getItems();

	/**
	 * An item as read, with the version of the node it was read from.
	 */
	class ItemAndVersion<T> {
		private final T item;
		private final int version;

		public ItemAndVersion(T item, int version) {
			this.item = item;
			this.version = version;
		}

		public static <T> ItemAndVersion<T> absent() {
			return new ItemAndVersion<>(null, -1);
		}

		public boolean isPresent() {
			return item != null;
		}

		public T get() {
			return item;
		}

		public int getVersion() {
			return version;
		}
	}
}
