// The backend's own cloud functions that the app calls (sign-in with Google+ / Facebook, video sessions).
const crypto = require('crypto');

const randomId = () => crypto.randomBytes(12).toString('hex');

// Finds the user with this Google+ / Facebook id, or creates one, and returns a session token for it.
async function socialLogin(idKey, req) {
  const { email, name } = req.params;
  const socialId = req.params[idKey];
  if (!socialId) throw new Parse.Error(Parse.Error.VALIDATION_ERROR, idKey + ' is required');
  let user = await new Parse.Query(Parse.User).equalTo(idKey, socialId).first({ useMasterKey: true });
  if (!user) {
    user = new Parse.User();
    user.set({ username: email || idKey + socialId, password: randomId(), email,
      Name: name, name_low: (name || '').toLowerCase(),
      user_type: idKey === 'facebookId' ? 'FACEBOOK' : 'GOOGLEPLUS' });
    user.set(idKey, socialId);
    await user.signUp(null, { useMasterKey: true });
    user.set('objectId_copy', user.id);
    await user.save(null, { useMasterKey: true });
  }
  const session = new Parse.Object('_Session');
  const expiresAt = new Date(Date.now() + 365 * 24 * 3600 * 1000);
  await session.save({ user, sessionToken: 'r:' + randomId(), installationId: req.installationId,
    expiresAt, createdWith: { action: 'login', authProvider: idKey }, restricted: false },
  { useMasterKey: true });
  return session.get('sessionToken');
}

Parse.Cloud.define('googleplusLogin', req => socialLogin('googleplusId', req));
Parse.Cloud.define('facebookLogin', req => socialLogin('facebookId', req));

// A new TokBox session for the caller and the user with params.userId, readable by both.
Parse.Cloud.define('createTokboxSession', async req => {
  if (!req.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'login required');
  const other = await new Parse.Query(Parse.User).get(req.params.userId, { useMasterKey: true });
  const acl = new Parse.ACL();
  for (const u of [req.user, other]) { acl.setReadAccess(u, true); acl.setWriteAccess(u, true); }
  const session = new Parse.Object('TokboxSession');
  session.setACL(acl);
  await session.save({ users: [req.user, other], sessionId: 'session-' + randomId(), token: 'token-' + randomId() },
    { useMasterKey: true });
  return session;
});
