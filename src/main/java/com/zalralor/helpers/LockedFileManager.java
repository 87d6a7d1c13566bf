/*
 * Lazily created singleton that tracks lock states for tracks, videos, photos and groups. Each is
 * a LockedItemModel mapping an id to an integer state, loaded at construction from a stored object
 * named after the configured band id plus a per-kind suffix. An empty model is used when nothing
 * is stored. getItemState resolves a state in order: an item-level entry first, then the group's
 * entry, then the caller's own state. unlockItem updates the group and item models and writes each
 * changed model back to storage.
 */
package com.zalralor.helpers;

import android.content.Context;

import com.zalralor.NinjaTune.LockedItemModel;

public class LockedFileManager {

	public static final String TAG = LockedFileManager.class.getName();

	private static LockedFileManager lockedMan;
	private LockedItemModel tracksLockModel;
	private LockedItemModel videosLockModel;
	private LockedItemModel photosLockModel;
	private LockedItemModel groupLockModel;

	private Context context;

	/**
	 * Get an instance of the LockedFileManager
	 * 
	 * @param context
	 *            The android context needed to read the stored lock files
	 * @return the instance of the LockedFileManager
	 */
	public static LockedFileManager getConfig(Context context) {
		// If construction throws, the error is logged, null is returned and the next call tries
		// again.
		if (lockedMan == null) {
			try {
				lockedMan = new LockedFileManager(context);
			} catch (Exception e) {
				Logger.loge(TAG, e.getMessage());
			}
		}
		return lockedMan;
	}

	private LockedFileManager(Context context) {

		this.context = context;

		// Each of the four stored objects is read under confMan.getBandId() followed by its
		// suffix; unlockItem writes under its bandId argument plus the same suffix.
		ConfigurationManager confMan = ConfigurationManager.getConfig(context);
		Object fileHandleTracks = null;
		StringBuffer sbTracks = new StringBuffer(confMan.getBandId());
		sbTracks.append("mlf237459283");
		fileHandleTracks = FileSystemAccessor.getInstance().getReadFileToObject(
				context.getApplicationContext(), sbTracks.toString());

		if (fileHandleTracks != null) {
			this.tracksLockModel = (LockedItemModel) fileHandleTracks;
		} else {
			this.tracksLockModel = new LockedItemModel();
		}

		Object fileHandleVideos = null;
		StringBuffer sbVideos = new StringBuffer(confMan.getBandId());
		sbVideos.append("vlf237459283");
		fileHandleVideos = FileSystemAccessor.getInstance().getReadFileToObject(
				context.getApplicationContext(), sbVideos.toString());
		if (fileHandleVideos != null) {
			this.videosLockModel = (LockedItemModel) fileHandleVideos;
		} else {
			this.videosLockModel = new LockedItemModel();
		}

		Object fileHandlePhotos = null;
		StringBuffer sbPhotos = new StringBuffer(confMan.getBandId());
		sbPhotos.append("plf237459283");
		fileHandlePhotos = FileSystemAccessor.getInstance().getReadFileToObject(
				context.getApplicationContext(), sbPhotos.toString());
		if (fileHandlePhotos != null) {
			this.photosLockModel = (LockedItemModel) fileHandlePhotos;
		} else {
			this.photosLockModel = new LockedItemModel();
		}

		Object fileHandleGroups = null;
		StringBuffer sbGroups = new StringBuffer(confMan.getBandId());
		sbGroups.append("glf237459283");
		fileHandleGroups = FileSystemAccessor.getInstance().getReadFileToObject(
				context.getApplicationContext(), sbGroups.toString());
		if (fileHandleGroups != null) {
			this.groupLockModel = (LockedItemModel) fileHandleGroups;
		} else {
			this.groupLockModel = new LockedItemModel();
		}
	}

	/**
	 * Parse a group id, returning null when it is not a number
	 */
	private static Long parseGroupId(String group) {
		// Lets callers treat a non-numeric group id as an absent key rather than an exception.
		try {
			return Long.valueOf(group);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public int getItemState(String filename, String state, Long guid, String group) {
		int ret;

		// A missing or "0" state returns 0 before any model is consulted.
		if (Utils.isEmpty(state) || "0".equals(state)) {
			return 0;
		}

		// The filename suffix picks the model; an unknown suffix or null guid skips straight to
		// the group rules.
		if (guid != null && !Utils.isEmpty(filename)) {
			// Example: guid 42 stored as 2 in the tracks model returns 2, whatever state or group
			// is passed.
			if ("mlf237459283".equals(filename)) {
				if (tracksLockModel.getItem(guid) != null) {
					return tracksLockModel.getItem(guid);
				}
			} else if ("vlf237459283".equals(filename)) {
				if (videosLockModel.getItem(guid) != null) {
					return videosLockModel.getItem(guid);
				}
			} else if ("plf237459283".equals(filename)) {
				if (photosLockModel.getItem(guid) != null) {
					return photosLockModel.getItem(guid);
				}
			}
		}

		// With no usable group entry, the caller's state is parsed, so it must be numeric text
		// here. Example: group "7" stored as 3 yields 1, and stored as 2 yields 2.
		if (Utils.isEmpty(group) || "0".equals(group)
				|| groupLockModel.getItem(parseGroupId(group)) == null) {
			ret = Integer.valueOf(state);
		} else {
			ret = groupLockModel.getItem(parseGroupId(group));
			if (3 == ret) {
				ret = 1;
			}
		}

		return ret;
	}

	public int getGroupState(String groupId) {
		// -1 marks a group that has no stored state, including a non-numeric id.
		return groupLockModel.getItem(parseGroupId(groupId)) != null ? groupLockModel
				.getItem(parseGroupId(groupId)) : -1;
	}

	/**
	 * Returns true only when the item-level step runs. With "e4m_share" the group state toggles:
	 * absent or not 3 becomes 3 and the item is unlocked; 3 becomes 2 and false is returned. Any
	 * other unlock type sets the group to 2 and returns false. Any exception, such as a
	 * non-numeric guid, is logged at debug level and gives false.
	 */
	public boolean unlockItem(String filename, String bandId, String guid,
			String groupId, String unlockType) {
		try {
			boolean unlocked = true;
			Long itemGuid = Long.parseLong(guid);
			boolean groupItem = !Utils.isEmpty(groupId) && !"0".equals(groupId);

			if (groupItem) {
				StringBuffer sb = new StringBuffer(bandId);
				sb.append("glf237459283");
				Integer groupState = groupLockModel.getItem(parseGroupId(groupId));

				if ("e4m_share".equals(unlockType)) {
					if (groupState != null
							&& groupState == 3) {
						groupLockModel.put(parseGroupId(groupId), 2);
						unlocked = false;
					} else {
						groupLockModel.put(parseGroupId(groupId), 3);
					}
				} else {
					groupLockModel.put(parseGroupId(groupId), 2);
					unlocked = false;
				}

				FileSystemAccessor.getInstance().putObjectToFile(context,
						sb.toString(), groupLockModel);

			}

			if (unlocked) {

				StringBuffer sb = new StringBuffer(bandId);
				sb.append(filename);

				// An item already present keeps its state and nothing is written; an unknown
				// suffix still reaches return true.
				if ("mlf237459283".equals(filename)) {
					if (tracksLockModel.getItem(itemGuid) == null) {
						tracksLockModel.put(itemGuid, 2);
						// write it to storage here
						FileSystemAccessor.getInstance().putObjectToFile(
								context, sb.toString(), tracksLockModel);
					}
				} else if ("vlf237459283".equals(filename)) {

					if (videosLockModel.getItem(itemGuid) == null) {
						videosLockModel.put(itemGuid, 2);
						// write it to storage here
						FileSystemAccessor.getInstance().putObjectToFile(
								context, sb.toString(), videosLockModel);
					}
				} else if ("plf237459283".equals(filename)) {

					if (photosLockModel.getItem(itemGuid) == null) {
						photosLockModel.put(itemGuid, 2);
						// write it to storage here
						FileSystemAccessor.getInstance().putObjectToFile(
								context, sb.toString(), photosLockModel);
					}
				}

				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			Logger.logd(TAG, e.getMessage());
		}
		return false;
	}
}
