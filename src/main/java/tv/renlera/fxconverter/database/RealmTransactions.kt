package tv.renlera.fxconverter.database

import io.realm.r

class RealmTransactions {
    companion object TransactionExecutor {
        @JvmStatic
        fun runAll(realm: r, vararg transactions: r.a_2) {
            realm.a(BatchTransaction(transactions, realm))
        }

        // Runs every given transaction against the outer realm within a single transaction.
        private class BatchTransaction(private val transactions: Array<out r.a_2>, private val realm: r) : r.a_2 {
            override fun a(transactionRealm: r) {
                // Runs each transaction in the order given; an empty vararg runs none.
                transactions.forEach {
                    it.a(realm)
                }
            }
        }
    }
}
