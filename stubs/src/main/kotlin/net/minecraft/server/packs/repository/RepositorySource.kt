// Stand-in for Minecraft 1.20.1's RepositorySource: something that offers packs to a repository.
package net.minecraft.server.packs.repository

import java.util.function.Consumer

fun interface RepositorySource {
    /** loadPacks */
    fun m_7686_(consumer: Consumer<Pack>)
}
