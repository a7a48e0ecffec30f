// Cloud code for the Spotz backend (loaded by parse-server through "cloud" in parse-config.json).

// The app searches Spots with whereContains("searchFields", text.toLowerCase()), which is sent
// as {"$regex": "\\Q...\\E"}. On PostgreSQL a $regex only works on a String column, so
// searchFields is kept as ONE lower-case String of name + description. On an update
// request.object is the stored object with the changes already applied, so this covers both
// creates and updates.
Parse.Cloud.beforeSave('Spot', (request) => {
  const spot = request.object;
  const name = spot.get('name') || '';
  const description = spot.get('description') || '';
  spot.set('searchFields', (name + ' ' + description).toLowerCase());
});
