/*
 * The scheduled sync task started by HRCertManager.checkSyncCertInfoThread. A failed run is
 * logged, so that the schedule goes on.
 */
package kd.hr.hbp.bussiness.cert;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 许可占用数量周期计算任务
 */
final class HRCertCalculateRunnable implements Runnable {

    private static final Log logger = LogFactory.getLog(HRCertCalculateRunnable.class);

    @Override
    public void run() {
        try {
            HRCertManager.synchronizeCertInfo();
        } catch (Exception e) {
            logger.error("HRCertCalculateRunnable.run synchronizeCertInfo error!");
            logger.error(e);
        }
    }
}
