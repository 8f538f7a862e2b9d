// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

/** The trades a villager offers, in the order shown. */
public class MerchantOffers extends ArrayList<MerchantOffer> {
}
