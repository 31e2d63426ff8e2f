/*
 * Groups several Realm transactions into one executeTransaction call, so they commit together, or
 * roll back together if one throws.
 */
package tv.renlera.fxconverter.database

import io.realm.Realm

class RealmTransactions {
    companion object TransactionExecutor {
        @JvmStatic
        fun runAll(realm: Realm, vararg transactions: Realm.Transaction) {
            realm.executeTransaction(BatchTransaction(transactions, realm))
        }

        // Runs every given transaction against the outer realm within a single transaction.
        private class BatchTransaction(private val transactions: Array<out Realm.Transaction>, private val realm: Realm) : Realm.Transaction {
            override fun execute(transactionRealm: Realm) {
                transactions.forEach {
                    // Each one gets the realm captured by runAll rather than transactionRealm, so
                    // every inner transaction sees the same instance.
                    it.execute(realm)
                }
            }
        }
    }
}
