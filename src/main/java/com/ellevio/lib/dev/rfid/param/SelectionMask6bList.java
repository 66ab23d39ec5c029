package com.ellevio.lib.dev.rfid.param;

import java.util.ArrayList;

/**
 * The selection masks of ISO 18000-6B tags.
 */
public class SelectionMask6bList extends ArrayList<SelectionMask6b> {
}
