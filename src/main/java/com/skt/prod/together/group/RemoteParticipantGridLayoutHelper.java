/*
 * Sizes and positions the remote participant views, and an optional local camera container, inside
 * one container. updateLayout picks a layout code from the number of tiles and the container's
 * aspect ratio, then runs the matching layout method. That method splits the container into cells
 * by integer division and gives each view FrameLayout parameters with left and top margins. When
 * the camera container is present it takes the top-left cell, sized by applyContainerSize without
 * margins, and remote views fill the other cells in list order. Otherwise remote views start at
 * the top-left cell.
 */
package com.skt.prod.together.group;

import android.widget.FrameLayout;

import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;

import java.util.ArrayList;

class RemoteParticipantGridLayoutHelper {
  private static final int LAYOUT_FULLSCREEN_2x2_GRID = 4608;
  private static final int LAYOUT_FULLSCREEN_3x2_GRID = 5120;
  private static final int LAYOUT_FULLSCREEN_3x2_GRID_LEFT_TOP = 5136;
  private static final int LAYOUT_FULLSCREEN_4x2_GRID = 6144;
  private static final int LAYOUT_FULLSCREEN_4x2_GRID_LEFT_TOP = 6160;
  private static final int LAYOUT_SINGLE_FULLSCREEN = 8448;
  private static final int LAYOUT_FULLSCREEN_TWO_COLUMNS = 8704;
  private static final int LAYOUT_FULLSCREEN_THREE_COLUMNS = 9216;
  private static final int LAYOUT_FULLSCREEN_THREE_COLUMNS_LEFT_TOP = 9232;
  private static final int LAYOUT_FULLSCREEN_FOUR_COLUMNS = 10240;
  private static final int LAYOUT_FULLSCREEN_2WAY_GRID = 16384;

  private static final int LAYOUT_MODE_UNKNOWN = -1;
  private static final int LAYOUT_MODE_SMALL_GROUP = 0;
  private static final int LAYOUT_MODE_BIG_GROUP = 1;

  private static final int P_MAX_PERSON_NEW = 3;
  private static final int P_MAX_PERSON_OLD_PLUS_1 = 3;

  private static final int ROLE_HOST = 1;

  /**
   * Rows are indexed by chooseLayout's clamped count (0 to 3) and columns by the aspect-ratio
   * bucket (0 to 4), with bucket 0 the widest container; this table is used on phones.
   */
  private static final int[][] LAYOUT_CODES = {
      {
          LAYOUT_SINGLE_FULLSCREEN,
          LAYOUT_SINGLE_FULLSCREEN,
          LAYOUT_SINGLE_FULLSCREEN,
          LAYOUT_SINGLE_FULLSCREEN,
          LAYOUT_SINGLE_FULLSCREEN
      },
      {
          LAYOUT_FULLSCREEN_TWO_COLUMNS,
          LAYOUT_FULLSCREEN_TWO_COLUMNS,
          LAYOUT_FULLSCREEN_TWO_COLUMNS,
          LAYOUT_FULLSCREEN_2x2_GRID,
          LAYOUT_FULLSCREEN_2x2_GRID
      },
      {
          LAYOUT_FULLSCREEN_THREE_COLUMNS,
          LAYOUT_FULLSCREEN_THREE_COLUMNS,
          LAYOUT_FULLSCREEN_THREE_COLUMNS_LEFT_TOP,

          LAYOUT_FULLSCREEN_3x2_GRID,
          LAYOUT_FULLSCREEN_3x2_GRID_LEFT_TOP
      },
      {
          LAYOUT_FULLSCREEN_FOUR_COLUMNS,
          LAYOUT_FULLSCREEN_FOUR_COLUMNS,
          LAYOUT_FULLSCREEN_4x2_GRID,
          LAYOUT_FULLSCREEN_4x2_GRID,
          LAYOUT_FULLSCREEN_4x2_GRID_LEFT_TOP
      }
  };

  /**
   * Has the same shape as LAYOUT_CODES and is used when AndroidUtils.isPhone() is false. For
   * counts 2 and 3 it leaves side-by-side columns one bucket earlier.
   */
  private static final int[][] LAYOUT_CODES_LEGACY = {
      {
          LAYOUT_SINGLE_FULLSCREEN,
          LAYOUT_SINGLE_FULLSCREEN,
          LAYOUT_SINGLE_FULLSCREEN,
          LAYOUT_SINGLE_FULLSCREEN,
          LAYOUT_SINGLE_FULLSCREEN
      },
      {
          LAYOUT_FULLSCREEN_TWO_COLUMNS,
          LAYOUT_FULLSCREEN_TWO_COLUMNS,
          LAYOUT_FULLSCREEN_TWO_COLUMNS,
          LAYOUT_FULLSCREEN_2x2_GRID,
          LAYOUT_FULLSCREEN_2x2_GRID
      },
      {
          LAYOUT_FULLSCREEN_THREE_COLUMNS,
          LAYOUT_FULLSCREEN_THREE_COLUMNS_LEFT_TOP,
          LAYOUT_FULLSCREEN_THREE_COLUMNS_LEFT_TOP,
          LAYOUT_FULLSCREEN_3x2_GRID,
          LAYOUT_FULLSCREEN_3x2_GRID_LEFT_TOP
      },
      {
          LAYOUT_FULLSCREEN_FOUR_COLUMNS,
          LAYOUT_FULLSCREEN_4x2_GRID,
          LAYOUT_FULLSCREEN_4x2_GRID,
          LAYOUT_FULLSCREEN_4x2_GRID,
          LAYOUT_FULLSCREEN_4x2_GRID_LEFT_TOP
      }
  };

  /**
   * Each row holds falling width-to-height thresholds; the bucket is the first index whose
   * threshold the container's ratio exceeds, or 4 when it exceeds none.
   */
  private static final float[][] ASPECT_RATIOS = {
      {2.1f, 1.4f, 0.8f, 0.44f},
      {2.1f, 1.4f, 0.8f, 0.44f},
      {2.1f, 1.5f, 0.8f, 0.44f},
      {2.1f, 1.5f, 0.8f, 0.44f},
  };

  private ArrayList<RemoteParticipantView> remoteViews;
  private CameraTextureViewContainer cameraContainer;
  private int containerWidth;
  private int containerHeight;
  /**
   * Set by chooseLayout and read afterwards only for logging in layoutCameraGrid.
   */
  private int participantCount;

  /**
   * In small-group mode the count is the remote views, plus one for a camera container, minus one.
   * In big-group mode it is the remote view count when there is a camera; otherwise it is that
   * count minus one if any view has the host role, or 3 if none has. With no mode set it is 3, and
   * above 3 the 2-way grid is used whatever the shape. For example, count 1 in a 1080x1080
   * container gives ratio 1.0, which exceeds only 0.8 and 0.44, so bucket 2 yields
   * LAYOUT_FULLSCREEN_TWO_COLUMNS on a phone.
   */
  private int chooseLayout(int surfaceWidth, int surfaceHeight) {
    float aspectRatio = (float)surfaceWidth/(float)surfaceHeight;

    participantCount = 3;
    if (layoutMode == LAYOUT_MODE_SMALL_GROUP) {
      participantCount = remoteViews.size() + ((cameraContainer != null) ? 1 : 0) - 1;
    } else if (layoutMode == LAYOUT_MODE_BIG_GROUP) {
      if (cameraContainer != null) {
        participantCount = remoteViews.size();
      } else {
        participantCount = 3;
        for (RemoteParticipantView remoteView : remoteViews) {
          if (remoteView.getParticipant().getUserType() == ROLE_HOST) {
            participantCount = remoteViews.size() - 1;
          }
        }
      }
    }

    // 4 or more persons
    if (participantCount > P_MAX_PERSON_NEW) {
      return LAYOUT_FULLSCREEN_2WAY_GRID;
    }

    // A negative count, as with small-group mode, no remote views and no camera (0 + 0 - 1),
    // becomes 0. After the check above the upper bound never lowers the count.
    participantCount = participantCount < 0 ? 0 :
        Math.min(participantCount, P_MAX_PERSON_OLD_PLUS_1);

    int index = 0;
    for (index = 0; index < ASPECT_RATIOS[participantCount].length; index++) {
      if (aspectRatio > ASPECT_RATIOS[participantCount][index]) {
        break;
      }
    }

    return AndroidUtils.isPhone() ? LAYOUT_CODES[participantCount][index] :
        LAYOUT_CODES_LEGACY[participantCount][index];
  }

  /**
   * Two columns by three rows, so 1080x1920 gives 540x640 cells. With the camera top-left, views 0
   * to 3 take top-right, middle-left, middle-right and bottom-left. Without it, views 0 to 4 fill
   * row by row. The bottom-right cell stays empty either way, and later views are not placed.
   */
  private void layoutCameraGrid() {
    TrtcLog.debug("RemoteParticipantGridLayoutHelper", "personSize: " + participantCount +
        ", mCameraViewContainer: " + cameraContainer);

    int layoutWidth = containerWidth / 2;
    int layoutHeight = containerHeight / 3;


    int index = 0;
    if (cameraContainer != null) {
      applyContainerSize(layoutWidth, layoutHeight);
      placeSlot(index++, layoutWidth, layoutHeight, layoutWidth, 0);

      placeSlot(index++, layoutWidth, layoutHeight, 0, layoutHeight);

      placeSlot(index++, layoutWidth, layoutHeight, layoutWidth, layoutHeight);

      placeSlot(index++, layoutWidth, layoutHeight, 0, 2 * layoutHeight);


    } else {
      placeSlot(index++, layoutWidth, layoutHeight, 0, 0);
      placeSlot(index++, layoutWidth, layoutHeight, layoutWidth, 0);

      placeSlot(index++, layoutWidth, layoutHeight, 0, layoutHeight);
      placeSlot(index++, layoutWidth, layoutHeight, layoutWidth, layoutHeight);

      placeSlot(index++, layoutWidth, layoutHeight, 0, 2 * layoutHeight);
    }
  }

  /**
   * One cell covering the container, holding the camera if present and otherwise remote view 0;
   * with a camera no remote view is placed.
   */
  private void layoutSingle() {
    if (cameraContainer != null) {
      applyContainerSize(containerWidth, containerHeight);

    } else {
      placeSlot(0, containerWidth, containerHeight, 0, 0);
    }
  }

  /**
   * Left and right halves, each full height.
   */
  private void layoutTwoColumns() {
    TrtcLog.debug("RemoteParticipantGridLayoutHelper", "");

    int layoutWidth = containerWidth / 2;
    int layoutHeight = containerHeight;

    if (cameraContainer != null) {
      applyContainerSize(layoutWidth, containerHeight);

      placeSlot(0, layoutWidth, layoutHeight, layoutWidth, 0);

    } else {
      placeSlot(0, layoutWidth, layoutHeight, 0, 0);
      placeSlot(1, layoutWidth, layoutHeight, layoutWidth, 0);
    }
  }

  /**
   * Three equal full-height columns.
   */
  private void layoutThreeColumns() {
    TrtcLog.debug("RemoteParticipantGridLayoutHelper", "");

    int layoutWidth = containerWidth / 3;
    int layoutHeight = containerHeight;

    if (cameraContainer != null) {
      applyContainerSize(layoutWidth, containerHeight);

      placeSlot(0, layoutWidth, layoutHeight, layoutWidth, 0);

      placeSlot(1, layoutWidth, layoutHeight, layoutWidth * 2, 0);

    } else {
      placeSlot(0, layoutWidth, layoutHeight, 0, 0);
      placeSlot(1, layoutWidth, layoutHeight, layoutWidth, 0);
      placeSlot(2, layoutWidth, layoutHeight, layoutWidth * 2, 0);
    }
  }

  /**
   * The left half is split into two quarter cells and the right half is one full-height cell. With
   * the camera top-left, view 0 goes bottom-left and view 1 right; otherwise views 0, 1 and 2 take
   * top-left, bottom-left and right.
   */
  private void layoutTopSplit() {
    TrtcLog.debug("RemoteParticipantGridLayoutHelper", "");

    int layoutWidth = containerWidth / 2;
    int layoutHeight = containerHeight / 2;

    if (cameraContainer != null) {
      applyContainerSize(layoutWidth, layoutHeight);

      placeSlot(0, layoutWidth, layoutHeight, 0, layoutHeight);
      placeSlot(1, layoutWidth, containerHeight, layoutWidth, 0);
    } else {
      placeSlot(0, layoutWidth, layoutHeight, 0, 0);
      placeSlot(1, layoutWidth, layoutHeight, 0, layoutHeight);

      placeSlot(2, layoutWidth, containerHeight, layoutWidth, 0);
    }
  }

  /**
   * Four equal columns, with the remainder of the division left unused; for example, width 1082
   * gives 270-pixel columns and 2 spare pixels.
   */
  private void layoutFourColumns() {
    int layoutWidth = containerWidth / 4;
    int layoutHeight = containerHeight;

    if (cameraContainer != null) {
      applyContainerSize(layoutWidth, containerHeight);

      placeSlot(0, layoutWidth, layoutHeight, layoutWidth, 0);

      placeSlot(1, layoutWidth, layoutHeight, 2 * layoutWidth, 0);

      placeSlot(2, layoutWidth, layoutHeight, 3 * layoutWidth, 0);
    } else {
      placeSlot(0, layoutWidth, layoutHeight, 0, 0);
      placeSlot(1, layoutWidth, layoutHeight, layoutWidth, 0);
      placeSlot(2, layoutWidth, layoutHeight, 2 * layoutWidth, 0);
      placeSlot(3, layoutWidth, layoutHeight, 3 * layoutWidth, 0);
    }
  }

  /**
   * Top and bottom halves, each full width.
   */
  private void layoutTwoRows() {
    TrtcLog.debug("RemoteParticipantGridLayoutHelper", "");

    int layoutWidth = containerWidth;
    int layoutHeight = containerHeight / 2;

    if (cameraContainer != null) {
      applyContainerSize(layoutWidth, layoutHeight);

      placeSlot(0, layoutWidth, layoutHeight, 0, layoutHeight);
      return;
    }

    placeSlot(0, layoutWidth, layoutHeight, 0, 0);
    placeSlot(1, layoutWidth, layoutHeight, 0, layoutHeight);
  }

  /**
   * The top half is split into two quarter cells and the bottom half is one full-width cell; with
   * a camera, view 0 goes top-right and view 1 to the bottom.
   */
  private void layoutBottomSplit() {
    TrtcLog.debug("RemoteParticipantGridLayoutHelper", "");

    int layoutWidth = containerWidth / 2;
    int layoutHeight = containerHeight / 2;

    if (cameraContainer != null) {
      applyContainerSize(layoutWidth, layoutHeight);

      placeSlot(0, layoutWidth, layoutHeight, layoutWidth, 0);
      placeSlot(1, containerWidth, layoutHeight, 0, layoutHeight);
      return;
    }

    placeSlot(0, layoutWidth, layoutHeight, 0, 0);
    placeSlot(1, layoutWidth, layoutHeight, layoutWidth, 0);
    placeSlot(2, containerWidth, layoutHeight, 0, layoutHeight);
  }

  /**
   * Three full-width rows, each a third of the height.
   */
  private void layoutThreeRows() {
    TrtcLog.debug("RemoteParticipantGridLayoutHelper", "");

    int layoutWidth = containerWidth;
    int layoutHeight = containerHeight / 3;

    if (cameraContainer != null) {
      applyContainerSize(layoutWidth, layoutHeight);

      placeSlot(0, layoutWidth, layoutHeight, 0, layoutHeight);
      placeSlot(1, layoutWidth, layoutHeight, 0, layoutHeight * 2);
      return;
    }

    placeSlot(0, layoutWidth, layoutHeight, 0, 0);
    placeSlot(1, layoutWidth, layoutHeight, 0, layoutHeight);
    placeSlot(2, layoutWidth, layoutHeight, 0, layoutHeight * 2);
  }

  /**
   * Four quarter cells in row order, holding the camera plus views 0 to 2, or views 0 to 3.
   */
  private void layoutQuad() {
    int layoutWidth = containerWidth / 2;
    int layoutHeight = containerHeight / 2;

    int index = 0;
    if (cameraContainer != null) {
      applyContainerSize(layoutWidth, layoutHeight);

      placeSlot(index++, layoutWidth, layoutHeight, layoutWidth, 0);

      placeSlot(index++, layoutWidth, layoutHeight, 0, layoutHeight);

      placeSlot(index++, layoutWidth, layoutHeight, layoutWidth, layoutHeight);
    } else {
      placeSlot(index++, layoutWidth, layoutHeight, 0, 0);

      placeSlot(index++, layoutWidth, layoutHeight, layoutWidth, 0);

      placeSlot(index++, layoutWidth, layoutHeight, 0, layoutHeight);

      placeSlot(index++, layoutWidth, layoutHeight, layoutWidth, layoutHeight);
    }
  }

  /**
   * Four full-width rows, each a quarter of the height.
   */
  private void layoutFourRows() {
    int layoutWidth = containerWidth;
    int layoutHeight = containerHeight / 4;

    if (cameraContainer != null) {
      applyContainerSize(layoutWidth, layoutHeight);

      placeSlot(0, layoutWidth, layoutHeight, 0, layoutHeight);

      placeSlot(1, layoutWidth, layoutHeight, 0, 2 * layoutHeight);

      placeSlot(2, layoutWidth, layoutHeight, 0, 3 * layoutHeight);
    } else {
      placeSlot(0, layoutWidth, layoutHeight, 0, 0);
      placeSlot(1, layoutWidth, layoutHeight, 0, layoutHeight);
      placeSlot(2, layoutWidth, layoutHeight, 0, 2 * layoutHeight);
      placeSlot(3, layoutWidth, layoutHeight, 0, 3 * layoutHeight);
    }
  }

  // ==========================================================
  // Package
  // ==========================================================

  void updateLayout(int containerWidth, int containerHeight) {
    // chooseLayout works from the arguments, so it can run before the fields are updated; the
    // layout methods then read the new fields.
    int layoutCode = chooseLayout(containerWidth, containerHeight);

    this.containerWidth = containerWidth;
    this.containerHeight = containerHeight;

    // The cells come from the method this switch calls, not from the code's name; for example,
    // LAYOUT_FULLSCREEN_2x2_GRID gives two stacked rows.
    switch (layoutCode) {
      case LAYOUT_FULLSCREEN_TWO_COLUMNS:
        layoutTwoColumns();
        break;

      case LAYOUT_FULLSCREEN_THREE_COLUMNS_LEFT_TOP:
        layoutTopSplit();
        break;

      case LAYOUT_FULLSCREEN_THREE_COLUMNS:
        layoutThreeColumns();
        break;

      case LAYOUT_FULLSCREEN_FOUR_COLUMNS:
        layoutFourColumns();
        break;

      case LAYOUT_FULLSCREEN_3x2_GRID:
        layoutBottomSplit();
        break;

      case LAYOUT_FULLSCREEN_2x2_GRID: {
        layoutTwoRows();
        break;
      }

      case LAYOUT_SINGLE_FULLSCREEN:
        layoutSingle();
        break;

      case LAYOUT_FULLSCREEN_4x2_GRID:
        layoutQuad();
        break;

      case LAYOUT_FULLSCREEN_3x2_GRID_LEFT_TOP:
        layoutThreeRows();
        break;

      case LAYOUT_FULLSCREEN_4x2_GRID_LEFT_TOP:
        layoutFourRows();
        break;

      case LAYOUT_FULLSCREEN_2WAY_GRID:
        layoutCameraGrid();
        break;

      // Every code the two tables can return, and the 2-way grid code, has a case above, so this
      // runs only if a table gains a code without one.
      default:
        CommonUtils.assertCondition(false);
        break;
    }
  }

  /**
   * Sizing is posted to the container's message queue. The field is read again when the runnable
   * runs, so a container that setViews has cleared is skipped and one it has replaced gets the
   * size instead.
   */
  void applyContainerSize(final int layoutWidth, final int layoutHeight) {
    if (cameraContainer == null) {
      return;
    }

    cameraContainer.post(new Runnable() {
      @Override
      public void run() {
        if (cameraContainer == null) {
          return;
        }

        FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);
        cameraContainer.setLayoutParams(layoutParam);
        cameraContainer.resetUserInfo();
      }
    });
  }

  /**
   * Stays LAYOUT_MODE_UNKNOWN until setLayoutMode; in that mode chooseLayout uses a count of 3
   * without reading the view list.
   */
  private int layoutMode = LAYOUT_MODE_UNKNOWN; // 0 : smallGroup, 1 : bigGroup

  public void setLayoutMode(int layoutMode) {
    this.layoutMode = layoutMode;
  }

  /**
   * A null list or an index past its end is ignored, so layouts may define more cells than there
   * are views. A placed view also has its user info cleared and thumbnail animation turned on.
   */
  void placeSlot(int indexInSlot, int width, int height, int marginLeft, int marginTop) {
    if (remoteViews == null ||
        remoteViews.size() <= indexInSlot) {
      return;
    }

    RemoteParticipantView view = remoteViews.get(indexInSlot);

    FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(width, height);
    layoutParam.setMargins(marginLeft, marginTop, 0, 0);

    view.getContainer().setLayoutParams(layoutParam);
    view.clearUserInfo();
    view.setThumbnailOnAnimation(true);
  }

  /**
   * The list is kept by reference, so changes made to it later are seen at the next updateLayout.
   */
  void setViews(ArrayList<RemoteParticipantView> remoteViews, CameraTextureViewContainer cameraContainer) {
    this.remoteViews = remoteViews;
    this.cameraContainer = cameraContainer;
  }
}
