package ru.pelvaFen.ui.interfaces;

/**
 * MainActivity implements it, ignores position and reloads the whole grid.
 */
public interface LoadImagesListener {
    /** Loads the images from position on into the adapter. */
    void loadImages(int position);

    /** An image was deleted or unliked: what the screen shows is brought up to date. */
    void deleteImage();
}
