// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.model.player;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** The player's body parts (arms 3 px wide on slim skins, each with its sleeve). */
public class PlayerModel {
    public final ModelPart head, body, rightArm, leftArm;

    public PlayerModel(boolean slim) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", CubeListBuilder.create().addBox(-4, -8, -4, 8, 8, 8), PartPose.ZERO);
        root.addOrReplaceChild("body", CubeListBuilder.create().addBox(-4, 0, -2, 8, 12, 4), PartPose.ZERO);
        int w = slim ? 3 : 4;
        CubeListBuilder right = CubeListBuilder.create().addBox(1 - w, -2, -2, w, 12, 4), left = CubeListBuilder.create().addBox(-1, -2, -2, w, 12, 4);
        // Each sleeve reuses the arm's box unchanged. The game's player model grows sleeves by a
        // small cube deformation and textures them from their own region.
        root.addOrReplaceChild("right_arm", right, new PartPose(-5, 2, 0, 0, 0, 0)).addOrReplaceChild("right_sleeve", right, PartPose.ZERO);
        root.addOrReplaceChild("left_arm", left, new PartPose(5, 2, 0, 0, 0, 0)).addOrReplaceChild("left_sleeve", left, PartPose.ZERO);
        ModelPart r = LayerDefinition.create(mesh, 64, 64).bakeRoot();
        head = r.getChild("head");
        body = r.getChild("body");
        rightArm = r.getChild("right_arm");
        leftArm = r.getChild("left_arm");
    }
}
