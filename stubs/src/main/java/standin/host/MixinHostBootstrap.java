// Stand-in for the Fabric loader: names the host's mixin service to the Mixin library.
package standin.host;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public class MixinHostBootstrap implements IMixinServiceBootstrap {
    @Override public String getName() { return "Noway stand-in host"; }
    @Override public String getServiceClassName() { return MixinHostService.class.getName(); }
    @Override public void bootstrap() {}
}
