package com.galdaren.androidclient;

/**
 * An overview of this class:
 *
 * R is the access point to all static resources in Android.
 * In our Java code, we can access resources by their identifier:
 * R.type.name, where type is the type of the resource and name
 * is the attribute name of the application.
 */
@SuppressWarnings("all")
public final class R {
  private R() {
  }

  public static final class drawable {
    private drawable() {
    }

    public static int galdaren_icon = 0x7f07004f;
    public static int notification_icon = 0x7f07007a;
    public static int widget_background = 0x7f070084;
  }

  public static final class id {
    private id() {
    }

    public static int widget_header = 0x7f0800cf;
    public static int widget_root = 0x7f0800d0;
    public static int widget_status = 0x7f0800d1;
    public static int widget_text = 0x7f0800d2;
  }

  public static final class layout {
    private layout() {
    }

    public static int galdaren_widget = 0x7f0b001c;
  }

  public static final class raw {
    private raw() {
    }

    public static int galdaren_notification = 0x7f0c0000;
  }

  public static final class string {
    private string() {
    }

    public static int gcm_defaultSenderId = 0x7f0d0041;
    public static int google_api_key = 0x7f0d0042;
    public static int google_app_id = 0x7f0d0043;
    public static int project_id = 0x7f0d008a;
  }

  public static final class xml {
    private xml() {
    }

    public static int galdaren_widget_info = 0x7f100000;
    public static int data_extraction_rules = 0x7f100001;
    public static int file_paths = 0x7f100002;
    public static int full_backup_rules = 0x7f100003;
  }
}
