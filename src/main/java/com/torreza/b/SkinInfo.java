package com.torreza.b;

/**
 * One flashlight skin: its colour and the asset paths of its panel and preview images.
 */
public class SkinInfo {
    private final String name;
    private final int color;
    private final String panelImage;
    private final String previewImage;

    public SkinInfo(String name, int color, String panelImage, String previewImage) {
        this.name = name;
        this.color = color;
        this.panelImage = panelImage;
        this.previewImage = previewImage;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public String getPanelImage() {
        return panelImage;
    }

    public String getPreviewImage() {
        return previewImage;
    }
}
