/*
 * Points an item stack's `ITEM_MODEL` component at a telmelio skin model, or back to the item's
 * default model. `apply` only touches stacks whose model is still the default or one this class
 * set, so any other override is left alone. It returns true only when it changed the component.
 */
package com.telmelio.telmelio.common.data;

import com.telmelio.telmelio.common.value.Cosmetics;

import java.util.Objects;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class SkinItemModels {
   private SkinItemModels() {
   }

   /**
    * Only models under telmelio's skin/armor, skin/elytra and skin/mace paths count as set by this
    * class.
    */
   private static boolean owned(final Identifier id) {
      return id != null
         && id.getNamespace().equals("telmelio")
         && (
            id.getPath().startsWith("skin/armor/") || id.getPath().startsWith("skin/elytra/") || id.getPath().startsWith("skin/mace/")
         );
   }

   public static boolean apply(final ItemStack stack, final Cosmetics.Cos skin) {
      final Identifier base = stack.getItem().components().get(DataComponents.ITEM_MODEL);
      final Identifier current = stack.get(DataComponents.ITEM_MODEL);
      // A model that is neither the item's default nor an owned skin path is left alone.
      if (!Objects.equals(current, base) && !owned(current)) {
         return false;
      } else {
         // With no skin, or a slot or item that matches no rule below, the target is the default
         // model, which clears an earlier skin.
         Identifier target = base;
         if (skin != null) {
            // The item's registry path decides the armor piece, for example a path ending in
            // "_boots" with key k gives "skin/armor/k_boots".
            final String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
            String kind = null;
            String texture = null;
            if (skin.slot() == Cosmetics.Slot.ARMOR) {
               for (final String part : new String[]{"helmet", "chestplate", "leggings", "boots"}) {
                  if (path.endsWith("_" + part)) {
                     kind = "armor";
                     texture = skin.key() + "_" + part;
                     break;
                  }
               }
            } else if (skin.slot() == Cosmetics.Slot.ELYTRA_SKIN) {
               kind = "elytra";
               texture = skin.key() + "_elytra";
            } else if (skin.slot() == Cosmetics.Slot.MACE) {
               kind = "mace";
               texture = skin.key() + "_mace";
            }

            // Armor items whose path matches none of the four pieces leave `kind` null and so fall
            // back to the default.
            if (kind != null) {
               target = Identifier.fromNamespaceAndPath("telmelio", "skin/" + kind + "/" + texture);
            }
         }

         // Returns false when there is nothing to change, so callers can use the result to see
         // whether the stack was updated.
         if (Objects.equals(current, target)) {
            return false;
         } else {
            // The target is null only when the item has no default model and no skin target was
            // built; then the component is removed rather than set to null.
            if (target == null) {
               stack.remove(DataComponents.ITEM_MODEL);
            } else {
               stack.set(DataComponents.ITEM_MODEL, target);
            }

            return true;
         }
      }
   }
}
