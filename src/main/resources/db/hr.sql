-- Tables of the licence-point module on route "hr", and one preset t_hbss_certinfo row per
-- licence group and packet. fcalclass, fgrouptype and fgroupdetail hold HRCertUtils.encode4Cache
-- text: the calculator's class name, "<packetId>:1" and "<packetId>:<member group ids>".
-- Counts and over-issue percents start empty.
CREATE TABLE t_hbss_certinfo (
    fgroupid BIGINT NOT NULL PRIMARY KEY,
    fcalclass VARCHAR(255),
    fgrouptype VARCHAR(255),
    fgroupdetail VARCHAR(1024),
    fpctstring VARCHAR(255),
    fusedcount INT,
    fusedcountstring VARCHAR(255),
    fmodifytime TIMESTAMP
);

CREATE TABLE t_hbss_certhistoryinfo (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fgroupid BIGINT,
    fusedcount INT,
    fusedcountstring VARCHAR(255)
);

-- 517: HREMPCertCalculator
INSERT INTO t_hbss_certinfo (fgroupid, fcalclass) VALUES (517, 'a2QuaHIuaGJwLmJ1c3NpbmVzcy5jZXJ0LmJpei5IUkVNUENlcnRDYWxjdWxhdG9y');
-- 518: HRCMPCertCalculator
INSERT INTO t_hbss_certinfo (fgroupid, fcalclass) VALUES (518, 'a2QuaHIuaGJwLmJ1c3NpbmVzcy5jZXJ0LmJpei5IUkNNUENlcnRDYWxjdWxhdG9y');
-- 550: HRWTCCertCalculator
INSERT INTO t_hbss_certinfo (fgroupid, fcalclass) VALUES (550, 'a2QuaHIuaGJwLmJ1c3NpbmVzcy5jZXJ0LmJpei5IUldUQ0NlcnRDYWxjdWxhdG9y');
-- 580: HRHCDMCertCalculator
INSERT INTO t_hbss_certinfo (fgroupid, fcalclass) VALUES (580, 'a2QuaHIuaGJwLmJ1c3NpbmVzcy5jZXJ0LmJpei5IUkhDRE1DZXJ0Q2FsY3VsYXRvcg==');
-- 582: HRTDCCertCalculator
INSERT INTO t_hbss_certinfo (fgroupid, fcalclass) VALUES (582, 'a2QuaHIuaGJwLmJ1c3NpbmVzcy5jZXJ0LmJpei5IUlREQ0NlcnRDYWxjdWxhdG9y');
-- 583: HRTSCCertCalculator
INSERT INTO t_hbss_certinfo (fgroupid, fcalclass) VALUES (583, 'a2QuaHIuaGJwLmJ1c3NpbmVzcy5jZXJ0LmJpei5IUlRTQ0NlcnRDYWxjdWxhdG9y');
-- 662: HROPMCCertCalculator
INSERT INTO t_hbss_certinfo (fgroupid, fcalclass) VALUES (662, 'a2QuaHIuaGJwLmJ1c3NpbmVzcy5jZXJ0LmJpei5IUk9QTUNDZXJ0Q2FsY3VsYXRvcg==');
-- 672: HRSIHCCertCalculator
INSERT INTO t_hbss_certinfo (fgroupid, fcalclass) VALUES (672, 'a2QuaHIuaGJwLmJ1c3NpbmVzcy5jZXJ0LmJpei5IUlNJSENDZXJ0Q2FsY3VsYXRvcg==');
-- HR_BCS_KIT: HRPacketGroupCalculator, members 517,518,550
INSERT INTO t_hbss_certinfo (fgroupid, fcalclass, fgrouptype, fgroupdetail) VALUES (2352303110838348800, 'a2QuaHIuaGJwLmJ1c3NpbmVzcy5jZXJ0LmJpei5IUlBhY2tldEdyb3VwQ2FsY3VsYXRvcg==', 'MjM1MjMwMzExMDgzODM0ODgwMDox', 'MjM1MjMwMzExMDgzODM0ODgwMDo1MTcsNTE4LDU1MA==');
-- HR_ACS_KIT: HRPacketGroupCalculator, members 517,518,550,580,583
INSERT INTO t_hbss_certinfo (fgroupid, fcalclass, fgrouptype, fgroupdetail) VALUES (2352303797898899456, 'a2QuaHIuaGJwLmJ1c3NpbmVzcy5jZXJ0LmJpei5IUlBhY2tldEdyb3VwQ2FsY3VsYXRvcg==', 'MjM1MjMwMzc5Nzg5ODg5OTQ1Njox', 'MjM1MjMwMzc5Nzg5ODg5OTQ1Njo1MTcsNTE4LDU1MCw1ODAsNTgz');
-- HR_TDC_KIT: HRPacketGroupCalculator, members 582
INSERT INTO t_hbss_certinfo (fgroupid, fcalclass, fgrouptype, fgroupdetail) VALUES (2352305478581678080, 'a2QuaHIuaGJwLmJ1c3NpbmVzcy5jZXJ0LmJpei5IUlBhY2tldEdyb3VwQ2FsY3VsYXRvcg==', 'MjM1MjMwNTQ3ODU4MTY3ODA4MDox', 'MjM1MjMwNTQ3ODU4MTY3ODA4MDo1ODI=');
-- HR_OPMC_KIT: HRPacketGroupCalculator, members 662
INSERT INTO t_hbss_certinfo (fgroupid, fcalclass, fgrouptype, fgroupdetail) VALUES (2352306265022066688, 'a2QuaHIuaGJwLmJ1c3NpbmVzcy5jZXJ0LmJpei5IUlBhY2tldEdyb3VwQ2FsY3VsYXRvcg==', 'MjM1MjMwNjI2NTAyMjA2NjY4ODox', 'MjM1MjMwNjI2NTAyMjA2NjY4ODo2NjI=');
-- HR_SIHC_KIT: HRPacketGroupCalculator, members 672
INSERT INTO t_hbss_certinfo (fgroupid, fcalclass, fgrouptype, fgroupdetail) VALUES (2352307334200487936, 'a2QuaHIuaGJwLmJ1c3NpbmVzcy5jZXJ0LmJpei5IUlBhY2tldEdyb3VwQ2FsY3VsYXRvcg==', 'MjM1MjMwNzMzNDIwMDQ4NzkzNjox', 'MjM1MjMwNzMzNDIwMDQ4NzkzNjo2NzI=');
