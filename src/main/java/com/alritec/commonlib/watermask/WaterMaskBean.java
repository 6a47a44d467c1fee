/*
 * Plain data holder that Gson fills from the watermark JSON, matching by field name. Every value
 * is kept as a string, including the numeric state and content codes and the opacity percentage.
 * The string constants name feature kinds and modules.
 */
package com.alritec.commonlib.watermask;

public class WaterMaskBean {

  //水印
  public static final String WATERMASK = "watermark";

  //弹幕
  public static final String DANMU = "barrage";
  //跑马灯
  public static final String MARQUEE = "horse-race-lamp";

  //水印 作用于课程模块
  public static final String INFLUENCE_COURSE = "course";
  public static final String INFLUENCE_KNOWLEDGE = "knowledge";
  //水印 作用于考试模块
  public static final String INFLUENCE_EXAM = "exam";

  /**
   * WaterMask treats state "1" as enabled and content "1"/"2" as text/image; opacity is a
   * percentage string it parses; file is either an absolute URL or a path relative to the host.
   */
  private String watermarkState, text, watermarkContent, file, opacity;

  public String getWatermarkState() {
    return watermarkState;
  }

  public void setWatermarkState(String watermarkState) {
    this.watermarkState = watermarkState;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getWatermarkContent() {
    return watermarkContent;
  }

  public void setWatermarkContent(String watermarkContent) {
    this.watermarkContent = watermarkContent;
  }

  public String getFile() {
    return file;
  }

  public void setFile(String file) {
    this.file = file;
  }

  public String getOpacity() {
    return opacity;
  }

  public void setOpacity(String opacity) {
    this.opacity = opacity;
  }

  /**
   * Alias of getText over the same field; since Gson maps fields, a JSON key "watermarkText" would
   * not be read into it.
   */
  public String getWatermarkText() {
    return text;
  }

  public void setWatermarkText(String watermarkText) {
    this.text = watermarkText;
  }

  @Override
  public String toString() {
    // The text field is printed twice, the second time labelled watermarkText.
    return "WaterMaskBean{" +
            "watermarkState='" + watermarkState + '\'' +
            ", text='" + text + '\'' +
            ", watermarkContent='" + watermarkContent + '\'' +
            ", file='" + file + '\'' +
            ", opacity='" + opacity + '\'' +
            ", watermarkText='" + text + '\'' +
            '}';
  }
}
