// Stand-in for Minecraft's TradeOfferList: a merchant's list of offers.
package net.minecraft;

import java.util.ArrayList;

public class class_1916 extends ArrayList<class_1914> {
}
