// Stand-in for Forge's AddPackFindersEvent: posted on the mod bus once per pack type; the sources
// added here are asked for their packs by the host.
package net.minecraftforge.event

import java.util.function.Consumer
import net.minecraft.server.packs.PackType
import net.minecraft.server.packs.repository.RepositorySource

class AddPackFindersEvent(val packType: PackType, private val sources: Consumer<RepositorySource>) {
    fun addRepositorySource(source: RepositorySource) = sources.accept(source)
}
