import re,sys
PARTS=[('engine',['com/skt/trtc/','org/webrtc/']),
 ('shell',['com/skt/prod/together/application/','com/skt/prod/together/intro/','com/skt/prod/together/activity/FavoriteGroup/@contacts','com/skt/prod/together/activity/','com/skt/prod/together/widget/','com/skt/prod/together/utils/','com/skt/prod/together/setup/','com/skt/prod/together/telecom/','com/skt/prod/together/nugu/','app/base/','app/serviceinfo/','app/addfriend/','app/util/','speaker/device/']),
 ('contacts',['com/skt/prod/together/service/','com/skt/prod/together/contact/','app/contact/','app/contactselect/','app/favorite/','app/group/','app/historydetail/','app/calllog/','app/model/']),
 ('group',['com/skt/prod/together/group/','com/skt/prod/together/chat/','com/skt/prod/together/screensharing/','app/groupcall/','app/audio/','app/meldanix/']),
 ('sso',['tid/sktelecom/ssolib/','com/skt/tid/','app/sso/','app/logs/','app/log/','app/callback/']),
 ('fido',['com/skplanet/fido/']),
 ('classroom',['zalvitia/client/','com/eldanor/','app/classroom/','app/network/','app/dialog/','app/registry/'])]
def part(f):
    f=f.replace('src/main/java/','')
    if f.startswith('com/skt/prod/together/activity/FavoriteGroup/'): return 'contacts'
    for n,ps in PARTS:
        for p in ps:
            if '@' in p: continue
            if f.startswith(p): return n
    return '?'
if __name__=='__main__':
    files=[l.strip() for l in open(sys.argv[1]) if l.strip()]
    out={}
    for f in files: out.setdefault(part(f),[]).append(f.replace('src/main/java/',''))
    for n,_ in PARTS+[('?',[])]:
        if n in out:
            print('            <!-- %s -->' % n)
            for f in out[n]: print('            <exclude>%s</exclude>' % f)
