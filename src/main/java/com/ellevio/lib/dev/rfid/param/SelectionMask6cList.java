package com.ellevio.lib.dev.rfid.param;

import java.util.ArrayList;

/**
 * The Gen2 Selects that run before an inventory or access, in order.
 */
public class SelectionMask6cList extends ArrayList<SelectionMask6cItem> {
}
